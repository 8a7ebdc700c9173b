/*
 * Orders strings by their first slash-separated field only, so "A/2" and "A/1" tie.
 */
package org.obtano.noisecar

class CarPlateCompareByComparator<T> : Comparator<T> {

    override fun compare(a: T,  b: T): Int  {
        val levelA:String = (a as String).split("/").first()
        val levelB:String = (b as String).split("/").first()
        return compareValues(
            levelA,
            levelB
        )
    }

}
