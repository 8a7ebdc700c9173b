/*
 * Breaks ties of baseComparator using the last slash-separated field, e.g. "X/1/a" vs "X/2/b"
 * tying on "X" gives "a" before "b".
 */
package org.obtano.noisecar

class ThenByLastFieldComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T,  b: T): Int{
        val result = baseComparator.compare(a, b)
        if (result == 0) {
            // A string without "/" yields itself as the last field.
            val levelA:String = (a as String).split("/").last()
            val levelB:String = (b as String).split("/").last()
            return compareValues(
                levelA,
                levelB
            )
        }
        return result
    }
}
