/*
 * Robolectric tests of MeasurementActivity: a fake AudioRecord source feeds a sine tone, the
 * measurement service stores what it hears, and the stored records are read back through
 * MeasurementManager or, once uploaded, by queries on TestServer. The volatile fields are shared
 * between the test thread and the thread reading audio: they set the tone and how many windows the
 * source may still give. screen opens the activity, adminScreen first registers an Admin on this
 * device, and record clicks the record button and waits until storing has ended. Several tests
 * then open HistoryUser, CompareUser or ViewHtmlPage on the same data.
 */
package org.obtano.noisecar

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.Spinner
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obtano.noisecapture.AudioProcess
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.MeasurementManager
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/** The measurement screen: recording, the users list, test points, audio input and RedNoise parts. */
@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    /** Windows the fed microphone may still give; the recording waits while it is 0. */
    @Volatile private var windowsAllowed = Int.MAX_VALUE
    /** What the microphone hears: a sine of this frequency and amplitude (16384 reads 84 dB). */
    @Volatile private var toneHz = 1000.0
    /**
     * savePart scales this as 16384·10^((level − 84)/20); for 76 dB that is 16384·10^−0.4 ≈ 6523.
     */
    @Volatile private var amplitude = 16384.0
    /**
     * Counts full windows handed out, so savePart can set the chronometer to the sound actually
     * heard.
     */
    private var windowsFed = 0

    @Before
    fun setUp() {
        TestServer.prepare()
        // The phase runs on across reads, so the sine stays continuous from one buffer to the
        // next.
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // With no windows left the source returns 0 samples after a short sleep, stalling
                // the recording without ending it.
                if (windowsAllowed <= 0) { Thread.sleep(2); return 0 }
                // A read that reaches the end of a window counts as one window, whatever its
                // offset.
                if (offset + size >= AudioProcess.WINDOW) { windowsAllowed--; windowsFed++ }
                // Each sample is amplitude·sin(2π·f·n/RATE), truncated to a Short, with n the
                // running sample count.
                for (i in 0 until size) audioData[offset + i] = (amplitude * sin(2 * PI * toneHz * phase++ / AudioProcess.RATE)).toInt().toShort()
                return size
            }
        })
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun screen(): MeasurementActivity {
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        TestServer.settle()
        return activity
    }

    private fun record(activity: MeasurementActivity) {
        activity.findViewById<View>(R.id.recordBtn).performClick()
        // The wait ends, within a 60000 limit, once the service has stopped storing and the button
        // is enabled again.
        TestServer.settle({ !activity.measurementService.isStoring && activity.findViewById<View>(R.id.recordBtn).isEnabled }, 60000)
    }

    @Test
    fun measurementOfAToneStoresItsBandAndLevelWithTheGain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("settings_recording_gain", "10").putString("settings_recording_duration", "3").commit()
        val activity = screen()
        record(activity)
        val manager = MeasurementManager(activity)
        val id = manager.getParentRecordIds()[0]
        val rows = manager.getRecordLocations(id, false, 0)
        assertEquals(3, rows.size)
        for (row in rows) {
            // The loudest band of each second is the tone's 1000 Hz band.
            assertEquals(1000, row.frequencies[row.spl.indices.maxByOrNull { row.spl[it] }!!])
            // a half scale sine reads 90 - 6 dB, plus the 10 dB gain
            assertEquals(94.0, row.computeGlobalLeq(), 1.0)
        }
        assertEquals(94f, manager.getRecord(id).leqMean, 1f)
    }

    @Test
    fun wiredHeadsetShowsTheMicrophoneAndPicksItsGain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("settings_recording_gain1", "7").commit()
        val audioManager = RuntimeEnvironment.getApplication()
            .getSystemService(AudioManager::class.java)
        // The only input device offered is a wired headset.
        shadowOf(audioManager).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        val activity = screen()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.microphone_layout).visibility)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, activity.microphone_type)
        assertEquals(7f, activity.measurementService.getdBGain())
    }

    /** Admin on this device, so that every test type is offered. */
    private fun adminScreen(): MeasurementActivity {
        // Giving the admin this device's android_id makes the login pick that user.
        TestServer.user("Admin", "HQ", androidId = org.obtano.noisecapture.Start.android_id)
        val activity = screen()
        // the users list is filled once the login has run
        TestServer.settle({ activity.users.adapter != null && activity.test_type.adapter.count == 6 })
        TestServer.settle()
        return activity
    }

    private fun points(activity: MeasurementActivity): List<String> {
        val spinner = activity.findViewById<Spinner>(R.id.test_points)
        return (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
    }

    @Test
    fun usersListComesFromStateFilteredAndIsSavedAgain() {
        val admin = TestServer.user("Admin", "HQ", androidId = org.obtano.noisecapture.Start.android_id)
        // The time suffix keeps the company name unique, so users from earlier runs do not match
        // the filter.
        val company = "ACME${System.nanoTime()}"
        val dealer = TestServer.user("Dealer", company)
        val franchasee = TestServer.user("Franchasee", company)
        val other = TestServer.user("Dealer", "Other")
        val logged = MeasurementUploadPGSql.User(null).apply { user_mail = admin; status = "Admin" }
        // of the pending solutions, the one the server refuses stays
        val refused = "A${System.nanoTime()}"
        val stored = "B${System.nanoTime()}"
        // An empty JSON object gives a NewSolutions the server refuses, so that entry stays
        // pending; the ROOF_PAD one is stored for the plate.
        val pending = mapOf(refused to listOf(GetLogin.gson.fromJson("{}", MeasurementUploadPGSql.Companion.NewSolutions::class.java)),
            stored to listOf(MeasurementUploadPGSql.Companion.NewSolutions("ROOF_PAD")))
        val state = GetLogin.State(listOf(), listOf(), -1, -1, logged, -1, -1, "",
            MeasurementUploadPGSql.FindByFields(company = company), pending, null)
        // The state is written before the screen opens, so the activity starts from this logged
        // user and filter.
        java.io.File(RuntimeEnvironment.getApplication().filesDir, "state.cfg").writeText(GetLogin.gson.toJson(state))
        val activity = screen()
        assertEquals(company, org.obtano.noisecapture.MainActivity.findByFields.company)
        // Only the dealer and franchasee of that company pass the filter; the user of Other does
        // not.
        TestServer.settle({ activity.users.adapter?.count == 2 })
        val shown = (0 until activity.users.adapter.count).map { activity.users.adapter.getItem(it).toString() }
        assertTrue(shown.any { it.contains(dealer) } && shown.any { it.contains(franchasee) })
        assertTrue(shown.none { it.contains(other) })
        assertEquals(setOf(refused), org.obtano.noisecapture.MainActivity.solutionsNew.keys)
        assertEquals("ROOF_PAD", TestServer.one("SELECT solutions FROM solutions WHERE car_plate = ?", stored))
        // Changing the selection writes state.cfg again with the new index.
        activity.users.setSelection(1)
        TestServer.settle()
        val saved = GetLogin.gson.fromJson(java.io.File(activity.filesDir, "state.cfg").readText(), GetLogin.State::class.java)
        assertEquals(1, saved.userSelected)
        assertEquals(admin, saved.loggedUser.user_mail)
    }

    @Test
    fun testPointsOfAFullAndAShortTestAndTheStarOfARecordedSubtest() {
        val activity = adminScreen()
        // Type 5 is the full test with four points.
        activity.test_type.setSelection(5)
        TestServer.settle()
        assertEquals(listOf("  1.Idle", "  2.2000 rpm", "  3.3000 rpm", "  4.Revving"), points(activity))
        // the full test records each point as long as the short one
        assertEquals(3, activity.subtests.maximalMeasurementTime)
        // Type 1 has the same points without 3000 rpm.
        activity.test_type.setSelection(1)
        TestServer.settle()
        assertEquals(listOf("  1.Idle", "  2.2000 rpm", "  3.Revving"), points(activity))
        val star = activity.findViewById<View>(R.id.image_star)
        assertEquals(View.INVISIBLE, star.visibility)
        record(activity)
        // The star shows once the current point has a stored subtest.
        assertEquals(View.VISIBLE, star.visibility)
        assertTrue(MeasurementManager(activity).getRecordId(activity.parent_record_id, "Engine /   1.Idle") > 0)
        activity.findViewById<View>(R.id.buttom_right).performClick()
        TestServer.settle()
        // The next point has no recording, so the star is hidden again.
        assertEquals(View.INVISIBLE, star.visibility)
    }

    @Test
    fun vrdPointsCarryTheirMeasurementCounts() {
        val activity = adminScreen()
        activity.test_type.setSelection(3)
        TestServer.settle()
        assertEquals(listOf("  1.Front left", "  2.Front right", "  3.Rear"), points(activity))
        // The third point, Rear, takes one measurement; the front points take two each.
        activity.findViewById<Spinner>(R.id.test_points).setSelection(2)
        TestServer.settle()
        assertEquals(1, activity.subtests.measurementCount)
        assertEquals(listOf(2, 2, 1), activity.subtests.measurementCounts)
        // chosen again, the test has the same counts
        activity.test_type.setSelection(1)
        TestServer.settle()
        // Switching away and back must not change the per-point counts.
        activity.test_type.setSelection(3)
        TestServer.settle()
        assertEquals(listOf(2, 2, 1), activity.subtests.measurementCounts)
    }

    /** Marks a part at the spectrogram's right edge, lets the tone scroll it left past its width and saves it. */
    private fun savePart(activity: MeasurementActivity, part: Int, hz: Double, level: Double) {
        toneHz = hz
        amplitude = 16384 * Math.pow(10.0, (level - 84) / 20)
        // Marks a part; its label gets the view id part + 10000.
        activity.rightMenu.performIdentifierAction(R.id.action_rect, 0)
        val label = activity.findViewById<View>(part + 10000)
        val edge = activity.findViewById<org.obtano.noisecapture.Spectrogram>(R.id.spectrogram).getspectrogramBufferWidth()
        // The source may give 230 more windows, and the wait ends once the label sits 230 left of
        // the buffer's right edge.
        windowsAllowed = 230
        TestServer.settle({ label.x <= edge - 230 }, 60000)
        // the chronometer keeps time with the sound heard
        activity.findViewById<android.widget.Chronometer>(R.id.chronometer_recording_time).base =
            android.os.SystemClock.elapsedRealtime() - windowsFed * 1000L * AudioProcess.WINDOW / AudioProcess.RATE
        label.performClick()
    }

    @Test
    fun redNoisePartIsSavedAsPictureAndCopiedRecord() {
        val activity = adminScreen()
        activity.test_type.setSelection(4)
        // Type 4 is RedNoise; its menu and first point name appear only after loading.
        TestServer.settle({ activity.rightMenu != null && activity.subtests.getTestName() == "RedNoise /   1.Drive" })
        assertTrue(activity.rightMenu.findItem(R.id.action_rect).isVisible)
        val manager = MeasurementManager(activity)
        // 22 windows are fed and then the source stalls, leaving the recording running while the
        // part is marked.
        windowsAllowed = 22
        activity.findViewById<View>(R.id.recordBtn).performClick()
        TestServer.settle({ windowsAllowed == 0 })
        assertTrue(activity.measurementService.isStoring)
        savePart(activity, 1, 2000.0, 76.0)
        assertEquals(1, activity.redNoiseSaved)
        // The picture's name ends with the label's x position and -200.
        val picture = activity.filesDir.listFiles()!!.single { it.name.startsWith("Spectrogram__  1.Drive-") &&
                it.name.endsWith("^01@${activity.findViewById<View>(1 + 10000).x.toInt()}-200.png") }
        // the picture shows the tone's row: bins spread linearly up to half the rate, from the bottom
        val image = android.graphics.BitmapFactory.decodeFile(picture.path)
        // Rows count from the top, so the tone sits at height·(1 − 2000/(RATE/2)) rows down.
        val row = (image.height * (1 - 2000.0 / (AudioProcess.RATE / 2))).toInt()
        // At least one pixel within three rows of that at x 100 reads above 60 dB.
        assertTrue((row - 3..row + 3).any { org.obtano.noisecapture.Spectrogram.getValue(String.format("#%06x", image.getPixel(100, it) and 0xFFFFFF)) > 60 })
        // a second part holds the seconds under its own frame
        savePart(activity, 2, 4000.0, 70.0)
        val parts = manager.getSubtests(activity.parent_record_id)
        assertEquals(3, parts.size)
        // The second part is the third subtest, at the level it was played at.
        assertEquals(70f, parts[2].leqMean, 1f)
        val seconds = manager.getRecordLocations(parts[2].id, false, 0)
        // One second may hold another tone, since the part's edge can fall inside a second.
        assertTrue(seconds.count { s -> s.frequencies[s.spl.indices.maxByOrNull { s.spl[it] }!!] == 4000 } >= seconds.size - 1)
        // the finished test goes to the server with its part, which the report page shows; a part of another record stays
        java.io.File(activity.filesDir, "Spectrogram#${activity.parent_record_id}0_  1.Drive-50^01@0-200.png").writeBytes(picture.readBytes())
        // Pausing finishes the test, which starts the upload.
        activity.findViewById<View>(R.id.pauseBtn).performClick()
        val mail = org.obtano.noisecapture.MainActivity.current_user_mail
        val uploaded = "SELECT count(*) FROM records WHERE user_mail = ? AND parent_id = 0 AND noiseparty_tag LIKE 'RedNoise %'"
        // Waits, up to 30000, until the server holds one RedNoise parent record for this user.
        TestServer.settle({ TestServer.one<Long>(uploaded, mail) == 1L }, 30000)
        val id = TestServer.one<Int>("SELECT id FROM records WHERE user_mail = ? AND parent_id = 0", mail)
        val photo = TestServer.one<String>("SELECT p.photo FROM records r JOIN photos p ON p.id = r.photo_id WHERE r.id = ?", id)
        // The photo column lists the part files of this record only, inside the separators shown.
        assertTrue(photo.startsWith("@@@@") && photo.contains("@--@Spectrogram#${activity.parent_record_id}_  1.Drive-"))
        assertTrue(!photo.contains("Spectrogram#${activity.parent_record_id}0_"))
        val page = Robolectric.buildActivity(org.obtano.noisecapture.ViewHtmlPage::class.java, android.content.Intent(activity,
            org.obtano.noisecapture.ViewHtmlPage::class.java).putExtra("pagetosee", activity.getString(R.string.url_report))
            .putExtra("RESULTS_RECORD_ID", id).putExtra(CompareUser.FOR_COMPARE_RECORD_ID, id)
            .putExtra(CompareUser.TEST_NAME, "RedNoise HQ").putExtra(CompareUser.SELECTED_RECORDS, "$id")).setup().get()
        val loaded = page.webView
        val recorder = ServerTest.RecordingWebView(page)
        page.webView = recorder
        // The load is finished by hand on the loaded view, so the page's script calls reach the
        // recorder.
        shadowOf(loaded).webViewClient.onPageFinished(loaded, page.url)
        // The report copies each part into the cache under its own name.
        val part = page.cacheDir.listFiles()!!.single { it.name.startsWith("Spectrogram 1_0&  1.Drive-") && it.name.contains("^01@") }
        // JSON escapes slashes as \/, so they are undone before looking for the file URL.
        assertTrue(recorder.set("SpectrImages").replace("\\/", "/").contains("file://${page.cacheDir.absolutePath}/${part.name}"))
        assertTrue(part.readBytes().contentEquals(activity.filesDir.listFiles()!!.single { it.name.startsWith("Spectrogram#${activity.parent_record_id}_  1.Drive-") && it.name.contains("^01@") }.readBytes()))
        // another test type clears the parts, so new ones numbered from 1 meet none of them
        activity.test_type.setSelection(1)
        TestServer.settle()
        // After the type change, no label with the first part's id remains.
        assertEquals(null, activity.findViewById<View>(1 + 10000))
    }

    @Test
    fun finishedTestIsUploadedAndReadBackByHistoryAndCompare() {
        val mail = TestServer.user("Dealer", "Garage", androidId = org.obtano.noisecapture.Start.android_id)
        val plate = "U${System.nanoTime()}"
        // Links a fresh plate to the dealer, so the history line names it.
        TestServer.exec("INSERT INTO user_cars (car_plate, user_mail) VALUES (?, ?)", plate, mail)
        val activity = screen()
        TestServer.settle({ activity.users.adapter != null && activity.test_type.adapter.count == 5 })
        TestServer.settle()
        activity.test_type.setSelection(1)
        TestServer.settle()
        for (i in 0 until 3) {
            // Between recordings the next point is chosen, giving three subtests in turn.
            if (i > 0) activity.findViewById<View>(R.id.buttom_right).performClick()
            TestServer.settle()
            record(activity)
        }
        // Four uploaded records: the parent and its three subtests.
        TestServer.settle({ TestServer.one<Long>("SELECT count(*) FROM records WHERE user_mail = ?", mail) == 4L }, 30000)
        val history = Robolectric.buildActivity(HistoryUser::class.java).setup().get()
        val line = history.historyListAdapter.getItem(0).toString()
        assertTrue(line, line.startsWith("Engine $plate (0.0-) #") && line.split("\n")[1].startsWith("84.0 dB(A) - "))
        // The record id follows " #" on the first line of the history entry.
        val id = line.split("\n")[0].split(" #")[1].toInt()
        val compare = Robolectric.buildActivity(CompareUser::class.java, android.content.Intent(activity, CompareUser::class.java)
            .putExtra("RESULTS_RECORD_ID", id).putExtra(CompareUser.FOR_COMPARE_RECORD_ID, id).putExtra(CompareUser.TEST_NAME, "Engine $plate")).setup().get()
        val chart = compare.findViewById<com.github.mikephil.charting.charts.BarChart>(R.id.commonChart)
        TestServer.settle({ chart.data != null })
        // Each subtest takes three bars, and only the first carries its name.
        assertEquals(listOf("1.Idle", "", "", "2.2000 rpm", "", "", "3.Revving", "", ""), chart.data.xVals)
        // Bar 3 is the first bar of 2000 rpm, recorded at 84 dB.
        assertEquals(84f, chart.data.dataSets[0].entries[3].`val`, 0.5f)
    }
}
