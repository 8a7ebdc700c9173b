/*
 * Sort-key selector that returns a test record's solutionsQty, usable with compareBy or sortedBy.
 */
package org.obtano.noisecar

internal object SolutionsQtySelector : (MeasurementUploadPGSql.Companion.testSubtestSol) -> Comparable<*> {
    override fun invoke(it: MeasurementUploadPGSql.Companion.testSubtestSol): Comparable<*> {
        return it.solutionsQty
    }
}
