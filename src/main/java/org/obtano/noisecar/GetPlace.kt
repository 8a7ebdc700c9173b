/*
 * Builds a readable summary of a stored measurement record from a reverse-geocoded place, an
 * averaged level and a formatted time. getInfo creates a MeasurementManager and asks getPlace for
 * "country locality" at the position returned by getLeqMax. It then picks the level according to
 * the record's parentId. setActivity must be called first to fill the lateinit activity. The
 * companion country helper reverse-geocodes a raw Location to just a country name.
 */
package org.obtano.noisecar

import android.app.Activity
import android.location.Geocoder
import android.location.Location

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Storage

class GetPlace {

    internal lateinit var activity: Activity

    fun setActivity(activity: Activity):GetPlace {
        this.activity = activity
        return this@GetPlace
    }

    fun getPlace(record: Storage.Record, measurementManager:MeasurementManager):String {
        // Stays empty when there is no position, no geocoder match, or an IOException.
        var place = ""
        val geocoder = Geocoder(activity.applicationContext,Locale.getDefault())
        val geocodePosition = measurementManager.getLeqMax(record)
        if(geocodePosition != null) {
            try {
                val addresses = geocoder.getFromLocation(geocodePosition.latitude, geocodePosition.longitude, 1)
                if (!addresses.isNullOrEmpty()) {
                    val address = addresses[0]
                    // A null locality leaves a trailing space, e.g. "France ".
                    place = address.countryName + " " + (address.locality ?: "")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return place
    }

    fun getInfo(record: Storage.Record):String {
        var avrSubtest = 0F
        val measurementManager = MeasurementManager(activity.baseContext)
        val place = getPlace(record, measurementManager = measurementManager)
        // Records with parentId 0 use getAvrSubtest over their own id, and all others report their
        // stored leqMean.
        if(record.parentId == 0) { //Verifica si es una prueba
            avrSubtest = measurementManager.getAvrSubtest(record.id)
        }
        else {
            avrSubtest = record.leqMean
        }
        // Date(record.utc) reads utc as epoch milliseconds, and info_format receives level, time
        // and place in that order.
        return String.format(activity.getString(R.string.info_format), avrSubtest, SimpleDateFormat("dd MM yyyy HH:mm", Locale.getDefault()).format(Date(record.utc)), place)
    }

    private fun distance(loc1: Location,loc2: Location):Double? {
        val theta = 6371
        val dLat = toRad(loc2.latitude - loc1.latitude)
        val dLon = toRad(loc2.longitude - loc1.longitude)
        val latitude1 = toRad(loc1.latitude)
        val latitude2 = toRad(loc2.latitude)
        // In this haversine form, a is the squared half-chord between the points and c is the
        // central angle in radians, which is scaled by 6371 * 1000 to give the result.
        val a = sin(dLat/2) * sin(dLat/2) + sin(dLon/2) * sin(dLon/2) * cos(latitude1) * cos(latitude2)
        val c = 2 * atan2(sqrt(a), sqrt(1-a))
        return theta * 1000 * c //Great-circle distance in meters
    }

    private fun toRad(deg:Double?):Double {
        // !! throws NullPointerException on null input.
        return deg!! * PI / 180
    }

    companion object {
        @JvmStatic
        fun country(activity: Activity, loc: Location?):String {
            // Returns empty for a null location, no geocoder match, or an IOException.
            var country = ""
            if(loc != null) {
                val geocoder = Geocoder(activity.applicationContext,Locale.getDefault())
                try {
                    val addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1)
                    if (!addresses.isNullOrEmpty()) {
                        val address = addresses[0]
                        country = address.countryName
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return country
        }
    }
}
