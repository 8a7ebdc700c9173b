/*
 * Sort-key selector that returns a test record's write_date, usable with compareBy or sortedBy.
 */
package org.obtano.noisecar

internal object SubtestWriteDateSelector: (MeasurementUploadPGSql.Companion.testSubtestSol) -> Comparable<*> {
    override fun invoke(it: MeasurementUploadPGSql.Companion.testSubtestSol): Comparable<*>  {
        return it.write_date
    }
}
