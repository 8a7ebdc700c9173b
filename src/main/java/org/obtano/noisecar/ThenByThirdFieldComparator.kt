/*
 * Breaks ties of baseComparator using the third slash-separated field; a tied string with fewer
 * than two slashes throws IndexOutOfBoundsException.
 */
package org.obtano.noisecar

class ThenByThirdFieldComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T,  b: T): Int{
        val result = baseComparator.compare(a, b)
        if (result == 0) {
            val levelA:String = (a as String).split("/")[2]
            val levelB:String = (b as String).split("/")[2]
            return compareValues(
                levelA,
                levelB
            )
        }
        return result
    }
}
