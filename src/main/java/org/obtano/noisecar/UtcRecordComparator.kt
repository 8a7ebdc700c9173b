/*
 * Orders Storage.Record values by ascending utc; comparing elements of any other type throws
 * ClassCastException.
 */
package org.obtano.noisecar

import java.util.Comparator

import org.obtano.noisecapture.Storage

class UtcRecordComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T) = compareValues(
        (o as Storage.Record).utc,
        (o1 as Storage.Record).utc
    )
}
