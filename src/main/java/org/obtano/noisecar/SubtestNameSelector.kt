/*
 * Sort-key selector that returns a test record's subtestName, usable with compareBy or sortedBy.
 */
package org.obtano.noisecar

internal object SubtestNameSelector : (MeasurementUploadPGSql.Companion.testSubtestSol) -> Comparable<*> {
    override fun invoke(it: MeasurementUploadPGSql.Companion.testSubtestSol): Comparable<*> {
        return it.subtestName
    }
}
