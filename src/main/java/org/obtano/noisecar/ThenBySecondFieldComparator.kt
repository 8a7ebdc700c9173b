/*
 * Breaks ties of baseComparator using the second slash-separated field; a tied string without "/"
 * throws IndexOutOfBoundsException.
 */
package org.obtano.noisecar

class ThenBySecondFieldComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T,  b: T): Int{
        val result = baseComparator.compare(a, b)
        if (result == 0) {
            val levelA:String = (a as String).split("/")[1]
            val levelB:String = (b as String).split("/")[1]
            return compareValues(
                levelA, levelB
            )
        }
        return result
    }

}
