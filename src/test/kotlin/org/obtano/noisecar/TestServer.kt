/*
 * Helpers over a local PostgreSQL database for the tests. prepare loads the schema script, reads
 * the Remote Config defaults and resets the shared fields of MainActivity, GetLogin, PlaceGeocoder
 * and Start, giving each call its own device id. exec and one open a connection per call and bind
 * their arguments by position, and user inserts a row with a distinct mail. settle pumps the
 * Robolectric main looper so that work posted by background threads runs inside the test.
 */
package org.obtano.noisecar

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.sql.Connection
import java.sql.DriverManager
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.Start
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The local server for the tests: schema loaded, shared state reset, rows of their own. */
object TestServer {
    fun prepare() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        db().use { it.createStatement().execute(javaClass.getResource("/schema.sql")!!.readText()) }
        MainActivity.connection = null
        MainActivity.loggedUser = null
        MainActivity.listCarUsers = ArrayList()
        MainActivity.listCarPlates = ArrayList()
        MainActivity.userSelected = -1
        MainActivity.carSelected = -1
        MainActivity.testSelected = -1
        MainActivity.microphoneSelected = -1
        MainActivity.findByFields = null
        MainActivity.current_user_mail = ""
        MainActivity.baseSettingVisible = false
        MainActivity.solutionsNew = HashMap()
        GetLogin.newItems = null
        PlaceGeocoder.found = PlaceGeocoder.PARIS
        Start.android_id = "device-" + System.nanoTime()
    }

    fun db(): Connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/noisecar", "noisecar", "noisecar")

    fun exec(sql: String, vararg args: Any?): Int = db().use { c ->
        c.prepareStatement(sql).use { st -> args.forEachIndexed { i, a -> st.setObject(i + 1, a) }; st.executeUpdate() }
    }

    fun <T> one(sql: String, vararg args: Any?): T = db().use { c ->
        c.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            // Only the first column of the first row is read; with no row, rs.next() is false and
            // getObject throws an SQLException. The cast to T is unchecked, so a wrong type fails
            // only where the caller uses the value.
            st.executeQuery().use { rs -> rs.next(); @Suppress("UNCHECKED_CAST") (rs.getObject(1) as T) }
        }
    }

    /** A user of its own; returns the mail. */
    fun user(status: String, company: String = "", region: String = "", country: String = "France",
             androidId: String = "other-" + System.nanoTime()): String {
        val mail = "${status.lowercase()}${System.nanoTime()}@t.example"
        exec("INSERT INTO users (user_mail, android_id, status, person_name, company, country, region, phone) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", mail, androidId, status, "Person $status", company, country, region, "555")
        return mail
    }

    /** Waits for background threads to post, then runs what they posted. */
    fun settle(until: () -> Boolean = { true }, millis: Long = 10000) {
        val end = System.currentTimeMillis() + millis
        do {
            // Each pass runs the main-looper tasks due within 50 ms of Robolectric's clock, then
            // tests the condition; the 20 ms real sleep gives background threads time to post. The
            // condition is tested at least once even with millis 0, and on timeout settle returns
            // without failing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
