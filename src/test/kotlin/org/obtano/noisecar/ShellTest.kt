/*
 * Checks the app shell under Robolectric: the start and privacy-policy flow, the settings screen's
 * checks and role-based preferences, the side menu's targets, and the in-app update download.
 * Activities are built with setup(), and work they start later is awaited with TestServer.settle.
 * Started screens are read from the shadow application's queue of started intents. Tests set
 * static state in MainActivity and GetLogin directly before building the screens that read it.
 */
package org.obtano.noisecar

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.PrivacyPolicyActivity
import org.obtano.noisecapture.SettingsActivity
import org.obtano.noisecapture.SettingsFragment
import org.obtano.noisecapture.Start
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's shell: start flow, settings, side menu, update and share. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestServer.prepare()

    /**
     * Waits until a screen is started and returns its intent. nextStartedActivity removes the
     * intent from the queue, so the value is kept in next rather than read a second time.
     */
    private fun nextScreen(): Intent {
        var next: Intent? = null
        TestServer.settle({ next = shadowOf(app).nextStartedActivity; next != null })
        return next!!
    }

    @Test
    fun startShowsTheVersionReadsTheConfigurationAndLeadsThroughThePolicy() {
        // Start reads the configuration and then moves on to the policy screen, because the policy
        // has not been agreed yet.
        val start = Robolectric.buildActivity(Start::class.java).setup().get()
        assertEquals("Version 1.0.0 beta", start.findViewById<TextView>(R.id.textView_appversion).text)
        assertEquals(PrivacyPolicyActivity::class.java.name, nextScreen().component!!.className)
        // The configuration has been read into GetLogin.newItems.
        assertEquals("1.0.0", GetLogin.newItems!!.version_app_beta)
        // the connection check dials the configured server, which is up
        assertTrue(GetLogin.isInet())
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        // Agreeing stores POLICY_AGREED and moves to the measurement screen.
        policy.findViewById<android.view.View>(R.id.agreeBtn).performClick()
        assertEquals(MeasurementActivity::class.java.name, nextScreen().component!!.className)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("POLICY_AGREED", false))
        // With the policy agreed, a second start goes straight to the measurement screen.
        Robolectric.buildActivity(Start::class.java).setup()
        assertEquals(MeasurementActivity::class.java.name, nextScreen().component!!.className)
    }

    /** What the settings screen does with an edited value. */
    private fun android.preference.Preference.change(value: String) =
        onPreferenceChangeListener.onPreferenceChange(this, value).also { if (it) (this as android.preference.EditTextPreference).text = value }

    /**
     * The settings fragment sits in the activity's content view.
     */
    private fun settings(): SettingsFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    @Test
    fun settingsValidateNumbersAndPruneByRole() {
        val fragment = settings()
        val duration = fragment.findPreference("settings_recording_duration")
        // 10 is accepted, while 11, a negative value, a fraction and non-numbers are refused.
        assertTrue(duration.change("10"))
        assertFalse(duration.change("11"))
        assertFalse(duration.change("-3"))
        assertFalse(duration.change("2.5"))
        assertFalse(duration.change("abc"))
        // Gains accept negative decimals.
        assertTrue(fragment.findPreference("settings_recording_gain1").change("-2.5"))
        // Without a logged-in admin, neither the second microphone name nor the base name is
        // offered.
        assertNull(fragment.findPreference("settings_microphone_name2"))
        assertNull(fragment.findPreference("settings_basename"))
        // Once an Admin is logged in, a newly built settings screen offers the second microphone
        // name.
        MainActivity.loggedUser = MeasurementUploadPGSql.User(null).apply { status = "Admin" }
        assertNotNull(settings().findPreference("settings_microphone_name2"))
    }

    @Test
    fun baseNameChangeClearsTheUserState() {
        // baseSettingVisible, together with the Admin user, makes the base-name preference
        // available.
        MainActivity.baseSettingVisible = true
        MainActivity.loggedUser = MeasurementUploadPGSql.User(null).apply { status = "Admin" }
        MainActivity.userSelected = 2
        // A saved state that the change must delete.
        val state = File(app.filesDir, "state.cfg").apply { writeText("{}") }
        // the base name, not the configuration's database, is asked; a connection to another base is not reused
        val config = FirebaseRemoteConfig::class.java.getDeclaredField("values").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") (config.get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>)["pg_database"] = "absent"
        // An open connection to another base, which must not be reused after the change.
        MainActivity.connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "noisecar", "noisecar")
        // Changing the base name clears the saved state, the logged user and the user selection.
        settings().findPreference("settings_basename").change("noisecar")
        assertFalse(state.exists())
        assertNull(MainActivity.loggedUser)
        assertEquals(-1, MainActivity.userSelected)
        val cars = Robolectric.buildActivity(UserCarData::class.java).setup().get()
        // After the change, the car screen shows no plates.
        assertEquals(0, cars.findViewById<android.widget.Spinner>(R.id.spinerUserCarPlates).adapter.count)
        // the next start still leads to the measurement screen, where the login runs again in the named base
        val mail = TestServer.user("Client", androidId = Start.android_id)
        val screen = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        TestServer.settle({ screen.users.adapter != null })
        assertEquals(mail, screen.users.adapter.getItem(0).toString().split("/")[3])
        // saveState writes state.cfg again for the user who is now logged in.
        GetLogin().saveState()
        assertTrue(state.exists())
    }

    @Test
    fun sideMenuOpensTheScreensAndShares() {
        // a device of no account has the menu on the measurement screen
        val measurement = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        TestServer.settle()
        val menu = measurement.findViewById<ListView>(R.id.drawer_list)
        // Positions 0 to 3 open these screens in order; 6 opens settings and 8 shares an install
        // text.
        val screens = listOf(UserData::class.java, UserCarData::class.java, HistoryUser::class.java, SolutionData::class.java)
        for ((i, screen) in screens.withIndex()) {
            // Each click's intent is read at once, since nextStartedActivity takes the intents in
            // the order they were started.
            menu.performItemClick(null, i, i.toLong())
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        menu.performItemClick(null, 6, 6)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        menu.performItemClick(null, 8, 8)
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Install the app: "))
    }

    /**
     * NewItems with the given beta version and download url; the other fields are blank, empty or
     * 1.0.0.
     */
    private fun items(versionBeta: String, url: String) = GetLogin.NewItems("", "", listOf(), listOf(), listOf(), "1.0.0",
        versionBeta, "1.0.0", url, "", null, listOf(), listOf(), listOf())

    @Test
    fun updateDownloadsAnotherVersionWithProgressAndNotTheSameOne() {
        val screen = Robolectric.buildActivity(UserData::class.java).setup().get()
        // A 100,000-byte file with a repeating byte pattern, so the download can be compared byte
        // for byte.
        val served = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(100000) { it.toByte() }) }
        val apk = File(screen.cacheDir, Utils.APK_NAME)
        GetLogin.newItems = items("1.0.0", served.toURI().toString())
        // A beta version equal to the app's returns no job and downloads nothing.
        assertNull(Utils().updateApp(screen))
        assertFalse(apk.exists())
        GetLogin.newItems = items("1.0.1", served.toURI().toString())
        // A newer version starts a download job, which is joined here before the file is checked.
        runBlocking { Utils().updateApp(screen)!!.join() }
        // Settles so the progress text sent to the screen is shown.
        TestServer.settle()
        assertTrue(apk.readBytes().contentEquals(served.readBytes()))
        assertEquals("Updating: 100%", screen.findViewById<TextView>(R.id.stateAppUpdate).text)
    }
}
