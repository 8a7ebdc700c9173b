/*
 * Orders values by natural String order after casting each to String.
 */
package org.obtano.noisecar

class StringComparator<T> : Comparator<T> {

    override fun compare(a: T,  b: T): Int  {
        return compareValues(
            (a as String),
            (b as String)
        )
    }

}
