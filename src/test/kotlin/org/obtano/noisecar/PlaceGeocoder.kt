package org.obtano.noisecar

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Geocoding service of the tests: every Geocoder finds Paris, France, or what a test sets (null: no match). */
@Implements(Geocoder::class)
class PlaceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address>? = found?.take(maxResults)

    companion object {
        val PARIS = listOf(Address(Locale.FRANCE).apply { countryName = "France"; locality = "Paris" })
        var found: List<Address>? = PARIS
    }
}
