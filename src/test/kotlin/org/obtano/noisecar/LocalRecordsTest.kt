/*
 * Robolectric tests that build local records through MeasurementManager, open the Results, Compare
 * and SpectrGallery activities on them and check the chart bars, labels and text they show. Every
 * record comes from the record helper, and subtests are tied to a top-level test by its parent id.
 * Charts load after the activity starts, so each check first passes TestServer.settle the
 * condition that must hold. The last test checks the static level, colour and frequency helpers of
 * Spectrogram and MeasurementManager.
 */
package org.obtano.noisecar

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Results
import org.obtano.noisecapture.Spectrogram
import org.obtano.noisecapture.Storage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Screens of the local records: Results, Compare, the spectrogram gallery; and the level rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class LocalRecordsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new MeasurementManager on app rather than keeping one.
     */
    private val manager get() = MeasurementManager(app)

    @Before
    fun setUp() {
        TestServer.prepare()
    }

    /** A record of three located seconds at 500 Hz and 1 kHz (or only the first bands). */
    private fun record(parent: Int, tag: String, at500: Float, at1000: Float, bands: IntArray = intArrayOf(500, 1000)): Int {
        // A parent of 0 makes a top-level test; any other value makes this record a subtest of
        // that id.
        val id = manager.addRecord()
        manager.updateRecordParentId(id, parent, tag, "Mic", 0f, "a@t.example", "AB123")
        repeat(3) {
            // copyOf trims the levels to the band count: with intArrayOf(500), at1000 is dropped
            // and only the 500 Hz band is stored.
            manager.addLeqBatch(id, MeasurementManager.LeqBatch(Storage.Leq(0, System.currentTimeMillis(), 48.85, 2.35, 36f),
                bands, floatArrayOf(at500, at1000).copyOf(bands.size)))
        }
        // The final level is the 1 kHz value, so the Idle subtest below reports 65.0 dB(A).
        manager.updateRecordFinal(id, at1000, 3)
        return id
    }

    /**
     * Pairs of bar index and value from the first data set, so whole bar lists can be compared at
     * once.
     */
    private fun values(chart: BarChart) = chart.data.dataSets[0].entries.map { it.xIndex to it.`val` }

    @Test
    fun resultsLoadTheChosenSubtestAndSkipTheUnrecordedOne() {
        // Subtests 1 and 3 exist but 2 does not, so the next button must jump from Idle to
        // Revving.
        val parent = record(0, "Engine", 0f, 0f)
        record(parent, "Engine /   1.Idle", 60f, 65f)
        record(parent, "Engine /   3.Revving", 70f, 75f)
        val results = Robolectric.buildActivity(Results::class.java,
            Intent(app, Results::class.java).putExtra("RESULTS_RECORD_ID", parent)).setup().get()
        val chart = results.findViewById<BarChart>(R.id.spectrumChart)
        TestServer.settle({ chart.data != null })
        // Results opened on the parent shows its first subtest: 60 at 500 Hz and 65 at 1 kHz, not
        // the parent's zeros.
        assertEquals(listOf(0 to 60f, 1 to 65f), values(chart))
        val info = results.findViewById<TextView>(R.id.first_measure).text.toString()
        assertTrue(info, info.startsWith("65.0 dB(A)") && info.endsWith("France Paris"))
        // a geocoder without a match gives no place
        PlaceGeocoder.found = null
        assertTrue(GetPlace().setActivity(results).getInfo(results.record).endsWith(" "))
        assertEquals("", GetPlace.country(results, android.location.Location("gps")))
        results.findViewById<android.view.View>(R.id.buttom_right).performClick()
        // The chart reloads asynchronously, so the wait ends only when the bars differ from
        // Idle's.
        TestServer.settle({ values(chart) != listOf(0 to 60f, 1 to 65f) })
        assertEquals("Engine /   3.Revving", results.record.noisePartyTag)
        assertEquals(listOf(0 to 70f, 1 to 75f), values(chart))
    }

    @Test
    fun compareShowsBothRecordsBandByBand() {
        val first = record(0, "RTA", 60f, 70f)
        val second = record(0, "RTA", 50f, 55f)
        val compare = Robolectric.buildActivity(Compare::class.java, Intent(app, Compare::class.java)
            .putExtra("RESULTS_RECORD_ID", first).putExtra(Compare.FOR_COMPARE_RECORD_ID, second)).setup().get()
        val chart = compare.findViewById<BarChart>(R.id.spectrumChart)
        TestServer.settle({ chart.data != null })
        // Bars interleave by band: index 0 is first at 500 Hz, 1 is second at 500 Hz, 2 and 3 the
        // same at 1 kHz.
        assertEquals(listOf(0 to 60f, 1 to 50f, 2 to 70f, 3 to 55f), values(chart))
        // Only the first bar of each band pair carries a label; 1000 Hz is written as 1k.
        assertEquals(listOf("500", "", "1k", ""), chart.data.xVals)
        // a test without subtests shows its own level
        assertTrue(compare.findViewById<TextView>(R.id.first_measure).text.startsWith("70.0 dB(A)"))
        // a subtest recorded in one test only: the other side reads zeros
        val idleOnly = record(0, "Engine", 0f, 0f).also { record(it, "Engine /   1.Idle", 60f, 65f) }
        val both = record(0, "Engine", 0f, 0f).also { record(it, "Engine /   1.Idle", 50f, 55f); record(it, "Engine /   2.2000 rpm", 52f, 57f) }
        val subtests = Robolectric.buildActivity(Compare::class.java, Intent(app, Compare::class.java)
            .putExtra("RESULTS_RECORD_ID", idleOnly).putExtra(Compare.FOR_COMPARE_RECORD_ID, both)).setup().get()
        val subtestsChart = subtests.findViewById<BarChart>(R.id.spectrumChart)
        TestServer.settle({ subtestsChart.data != null })
        subtests.findViewById<android.view.View>(R.id.buttom_right).performClick()
        // idleOnly has no 2000 rpm subtest, so its bars read 0 while both's read 52 and 57.
        TestServer.settle({ values(subtestsChart) == listOf(0 to 0f, 1 to 52f, 2 to 0f, 3 to 57f) })
        assertEquals(listOf(0 to 0f, 1 to 52f, 2 to 0f, 3 to 57f), values(subtestsChart))
        // the side menu compares the newest test with the newest earlier one of its type
        val newest = record(0, "RTA", 61f, 71f)
        subtests.findViewById<android.widget.ListView>(R.id.drawer_list).performItemClick(null, 5, 5)
        val next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        // second was created after first, so it is the newest RTA test before newest.
        assertEquals(listOf(newest, second), listOf(next.getIntExtra("RESULTS_RECORD_ID", 0), next.getIntExtra(Compare.FOR_COMPARE_RECORD_ID, 0)))
        // a record with fewer bands reads 0 in the others, on either side
        val narrow = record(0, "RTA", 52f, 52f, intArrayOf(500))
        fun bands(one: Int, other: Int): BarChart {
            val c = Robolectric.buildActivity(Compare::class.java, Intent(app, Compare::class.java)
                .putExtra("RESULTS_RECORD_ID", one).putExtra(Compare.FOR_COMPARE_RECORD_ID, other)).setup().get()
                .findViewById<BarChart>(R.id.spectrumChart)
            TestServer.settle({ c.data != null })
            return c
        }
        // narrow has no 1 kHz value, so its bar at index 3 reads 0.
        assertEquals(listOf(0 to 60f, 1 to 52f, 2 to 70f, 3 to 0f), values(bands(first, narrow)))
        val narrowFirst = bands(narrow, first)
        assertEquals(listOf(0 to 52f, 1 to 60f, 2 to 0f, 3 to 70f), values(narrowFirst))
        // Labels still cover both bands when the narrower record is on the first side.
        assertEquals(listOf("500", "", "1k", ""), narrowFirst.data.xVals)
    }

    @Test
    fun galleryShowsTheSavedPartsOfTheChosenRecords() {
        val ids = listOf(record(0, "RedNoise", 60f, 70f), record(0, "RedNoise", 60f, 70f), record(0, "RedNoise", 60f, 70f))
        val png = File.createTempFile("part", ".png").apply {
            android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream())
        }
        // The same picture is saved under each record's id, but only two ids are passed as
        // selected below.
        for (id in ids) png.copyTo(File(app.filesDir, "Spectrogram#${id}_  1.Drive-50^01@0-200.png"), true)
        val gallery = Robolectric.buildActivity(SpectrGallery::class.java, Intent(app, SpectrGallery::class.java)
            .putExtra("RESULTS_RECORD_ID", ids[0]).putExtra("selectedRecordIds", "${ids[1]},${ids[0]}")).setup().get()
        val images = gallery.findViewById<LinearLayout>(R.id.mainLayout)
        // Two images for the two selected records; the third record's file is left out.
        assertEquals(2, images.childCount)
        assertEquals(listOf("1", "2"), (0 until 2).map { images.getChildAt(it).findViewById<TextView>(R.id.test_number).text.toString() })
        assertEquals(2, gallery.findViewById<LinearLayout>(R.id.info_layout).childCount)
    }

    @Test
    fun levelRules() {
        // the colour of a level reads back as that level
        for (level in listOf(30.0, 65.5, 100.0)) {
            val c = Spectrogram.levelColor(level)
            // The colour is masked to its RGB bits and written as #rrggbb, which getValue reads
            // back within 0.5 dB.
            assertEquals(level, Spectrogram.getValue(String.format("#%06x", c and 0xFFFFFF)), 0.5)
        }
        assertEquals("1k", Spectrogram.formatFrequency(1000))
        assertEquals("1.25k", Spectrogram.formatFrequency(1250))
        // energetic sums and means: 60 + 60 dB is 63 dB, the mean of 60 and 70 dB is 67.4 dB
        assertEquals(63.0, MeasurementManager.LeqBatch(null, intArrayOf(1, 2), floatArrayOf(60f, 60f)).computeGlobalLeq(), 0.05)
        val parent = record(0, "Engine", 0f, 0f)
        record(parent, "Engine /   1.Idle", 0f, 60f)
        record(parent, "Engine /   2.2000 rpm", 0f, 70f)
        // 10·log10((10^6 + 10^7) / 2) = 10·log10(5.5·10^6) ≈ 67.40.
        assertEquals(67.4f, manager.getAvrSubtest(parent), 0.05f)
    }
}
