/*
 * Drives the app's server-backed screens under Robolectric against the database that TestServer
 * sets up, and checks both what each screen shows and the rows it leaves on the server. Each test
 * seeds rows with TestServer.exec, TestServer.user or serverRecord, and sets the user the screen
 * acts for. It then opens the screen with open or measurementScreen and waits with
 * TestServer.settle before it reads views or queries tables. Report pages are checked by putting a
 * RecordingWebView in place before the page-finished callback, so the scripts that fill the page
 * are kept as text. The tests share static state in MainActivity and GetLogin.
 */
package org.obtano.noisecar

import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import com.github.mikephil.charting.charts.BarChart
import java.sql.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.Start
import org.obtano.noisecapture.ViewHtmlPage
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The screens that work on the server: profile, cars, history, compare, reports, solutions, upload. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class ServerTest {
    /**
     * Robolectric's application, used to build intents, read string resources and find the
     * activity that was started last.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * TestServer.prepare runs before each test; the tests then add only the rows they need, using
     * names made unique with System.nanoTime().
     */
    @Before
    fun setUp() = TestServer.prepare()

    /** WebView that keeps every script it is asked to run. */
    class RecordingWebView(context: android.content.Context) : WebView(context) {
        // Every script passed to evaluateJavascript, in call order.
        val scripts = ArrayList<String>()
        // Records the script without running it or calling resultCallback, so the code that fills
        // the page can be checked as text.
        override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
            scripts += script
        }

        // Joins, one per line, the recorded scripts that begin by looking up the element with this
        // id; an id with no script gives an empty string, so contains checks on it fail.
        fun set(id: String) = scripts.filter { it.startsWith("document.getElementById('$id')") }.joinToString("\n")
    }

    /** The measurement screen of the user of this device, which logs in and loads the lists. */
    private fun measurementScreen(): MeasurementActivity {
        // setup() takes the activity through create, start and resume; the login and the loading
        // of the lists go on after that.
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        // Waits until the users spinner has an adapter and the brand list is loaded, since later
        // screens read both.
        TestServer.settle({ activity.users.adapter != null && MainActivity.brands.isNotEmpty() })
        // A further settle lets any work started after those two conditions finish as well.
        TestServer.settle()
        return activity
    }

    /**
     * A given intent keeps its extras and gets its component set here, so tests can pass a bare
     * Intent() that carries only extras.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T {
        val activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()
        // Settles so the screen's server loads are done before the test reads its views.
        TestServer.settle()
        return activity
    }

    private fun select(activity: android.app.Activity, spinner: Int, item: String) {
        val s = activity.findViewById<Spinner>(spinner)
        // Picks the position whose item text equals item; first throws if no item matches, which
        // fails the test instead of selecting a wrong value.
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it).toString() == item })
        // Settles after each change, because the tests make dependent choices such as brand and
        // then model one after another.
        TestServer.settle()
    }

    /**
     * Inserts a record directly into the server tables and returns its new id. Subtests pass their
     * test's id as parent, while tests keep the default 0.
     */
    private fun serverRecord(mail: String, plate: String, tag: String, parent: Int = 0, leq: Float = 70f,
                             photo: Int = 0, date: Timestamp = Timestamp(System.currentTimeMillis())): Int {
        val id = TestServer.one<Int>("INSERT INTO records (parent_id, user_mail, car_plate, noiseparty_tag, info, photo_id, " +
                "leq_mean, write_date) VALUES (?, ?, ?, ?, 'info', ?, ?, ?) RETURNING id", parent, mail, plate, tag, photo, leq, date)
        // Two spectrum rows per record: 500 Hz at leq - 5 and 1000 Hz at leq, so leq 70 gives 65
        // and 70.
        TestServer.exec("INSERT INTO record_leqs (record_id, frequency, leq) VALUES (?, 500, ?), (?, 1000, ?)", id, leq - 5, id, leq)
        return id
    }

    @Test
    fun newProfileIsSavedAndAnEmptyFieldIsRefused() {
        // Called before the profile opens so that France can be chosen in its country spinner
        // below.
        GetLogin.locateCountrys()
        val profile = open(UserData::class.java)
        // nanoTime keeps the mail unique, so the count query below sees only this test's row.
        val mail = "new${System.nanoTime()}@t.example"
        profile.findViewById<EditText>(R.id.editPerson).setText("Anna")
        select(profile, R.id.spinerCountry, "France")
        profile.findViewById<EditText>(R.id.editMail).setText(mail)
        // The town is still empty here, so the save is refused with the please_entry dialog.
        profile.findViewById<android.view.View>(R.id.resultsBtn).performClick()
        assertEquals(app.getString(R.string.please_entry), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The refused save leaves no users row.
        assertEquals(0L, TestServer.one<Long>("SELECT count(*) FROM users WHERE user_mail = ?", mail))
        profile.findViewById<EditText>(R.id.editTown).setText("Lyon")
        profile.findViewById<android.view.View>(R.id.resultsBtn).performClick()
        // The saved row carries this device's android_id, and the user becomes the logged user.
        assertEquals("Anna", TestServer.one("SELECT person_name FROM users WHERE user_mail = ? AND android_id = ?", mail, Start.android_id))
        assertEquals(mail, MainActivity.loggedUser.user_mail)
        // under a new mail the user's cars follow
        TestServer.exec("INSERT INTO user_cars (car_plate, user_mail) VALUES (?, ?)", "M$mail", mail)
        profile.findViewById<EditText>(R.id.editMail).setText("re$mail")
        profile.findViewById<android.view.View>(R.id.resultsBtn).performClick()
        // Saving under the changed mail moves the car row inserted above to the new mail.
        assertEquals("re$mail", TestServer.one("SELECT user_mail FROM user_cars WHERE car_plate = ?", "M$mail"))
    }

    @Test
    fun carsAreAddedUpdatedAndDeleted() {
        // The user is bound to this device's android_id, so the measurement screen logs in as this
        // user and the car screen works for them.
        val mail = TestServer.user("Client", androidId = Start.android_id)
        measurementScreen()
        val cars = open(UserCarData::class.java)
        val plate = "P${System.nanoTime()}"
        select(cars, R.id.spinnerBrand, "Audi")
        select(cars, R.id.spinnerModel, "A4")
        select(cars, R.id.spinnerBodyType, "Sedan")
        select(cars, R.id.spinnerManufYear, "2020")
        select(cars, R.id.spinerCountry, "France")
        cars.findViewById<EditText>(R.id.editPlate).setText(plate)
        // Saving a plate not yet in user_cars inserts a row for the logged user.
        cars.findViewById<android.view.View>(R.id.resultsBtn).performClick()
        TestServer.settle()
        assertEquals("A4", TestServer.one("SELECT car_model FROM user_cars WHERE car_plate = ? AND user_mail = ?", plate, mail))
        // Choosing another model for the same plate and saving again updates that plate's row to
        // A6.
        select(cars, R.id.spinnerModel, "A6")
        cars.findViewById<android.view.View>(R.id.resultsBtn).performClick()
        TestServer.settle()
        assertEquals("A6", TestServer.one("SELECT car_model FROM user_cars WHERE car_plate = ?", plate))
        // Delete removes the plate's row, which was this user's only car.
        cars.findViewById<android.view.View>(R.id.deleteBtn).performClick()
        assertEquals(0L, TestServer.one<Long>("SELECT count(*) FROM user_cars WHERE car_plate = ?", plate))
        // the last car deleted, none is shown or kept
        assertEquals(0, cars.findViewById<Spinner>(R.id.spinerUserCarPlates).count)
        // The plate list read for the mail is empty as well.
        assertEquals(listOf<String>(), MainActivity.userCarPlates(mail))
    }

    @Test
    fun historyListsTheUsersTestsFiltersByTestNameAndShowsSolutions() {
        val mail = TestServer.user("Client")
        val plate = "H${System.nanoTime()}"
        // A solution written an hour before the tests, which the history dialog shows for the
        // engine test.
        TestServer.exec("INSERT INTO solutions (car_plate, write_date, solutions) VALUES (?, ?, 'FLOOR_MAT')", plate, Timestamp(System.currentTimeMillis() - 3_600_000))
        // Two tests on one plate under different test names, so that the filter below has
        // something to drop.
        val engine = serverRecord(mail, plate, "Engine $plate (0.0-Mic)", leq = 68.5f)
        serverRecord(mail, plate, "Traffic $plate (0.0-Mic)")
        // The history screen lists the tests of current_user_mail.
        MainActivity.current_user_mail = mail
        val history = open(HistoryUser::class.java)
        val list = history.findViewById<ListView>(R.id.listiew_history)
        assertEquals(2, list.adapter.count)
        // Row order is not asserted, so the engine row is found by its text.
        val row = (0 until 2).first { list.adapter.getItem(it).toString().startsWith("Engine") }
        val line = list.adapter.getItem(row).toString()
        // A row starts with the test name and record id, then the mean level and date, and ends
        // with the state mark and 1.
        assertTrue(line, line.startsWith("Engine $plate (0.0-Mic) #$engine\n68.5 dB(A) - ") && line.endsWith("${MeasurementUploadPGSql.MARK_STATE} 1"))
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        // Item 1 of the row's dialog lists the car's solutions, with FLOOR_MAT shown as Floor mat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("     Floor mat\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        // Item 0 keeps only the tests that share the chosen test name, which leaves the engine
        // test alone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(1, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().startsWith("Engine"))
    }

    @Test
    fun redNoiseCompareShowsTheChangeOfEachSubtestAfterSolutions() {
        val mail = TestServer.user("Client")
        val plate = "N${System.nanoTime()}"
        val hour = 3_600_000L
        // The solution falls between the first test, an hour old, and the second, made now.
        TestServer.exec("INSERT INTO solutions (car_plate, write_date, solutions) VALUES (?, ?, 'DOOR_SEAL')", plate, Timestamp(System.currentTimeMillis() - hour / 2))
        // Each of the two tests has the subtests Drive (70, then 64) and Brake (70, then 67).
        val first = serverRecord(mail, plate, "RedNoise $plate (0.0-)", date = Timestamp(System.currentTimeMillis() - hour))
        serverRecord(mail, plate, "RedNoise /   1.Drive", first, 70f, date = Timestamp(System.currentTimeMillis() - hour))
        val second = serverRecord(mail, plate, "RedNoise $plate (0.0-)")
        serverRecord(mail, plate, "RedNoise /   1.Drive", second, 64f)
        serverRecord(mail, plate, "RedNoise /   2.Brake", first, 70f, date = Timestamp(System.currentTimeMillis() - hour))
        serverRecord(mail, plate, "RedNoise /   2.Brake", second, 67f)
        MainActivity.current_user_mail = mail
        val compare = open(CompareUser::class.java, Intent().putExtra("RESULTS_RECORD_ID", first)
            .putExtra(CompareUser.FOR_COMPARE_RECORD_ID, second).putExtra(CompareUser.TEST_NAME, "RedNoise $plate")
            .putExtra(CompareUser.SELECTED_RECORDS, "$first,$second"))
        val subtest = compare.findViewById<android.widget.LinearLayout>(R.id.layout_spectrumRednoiseChart).getChildAt(0)
        val chart = subtest.findViewById<BarChart>(R.id.spectrumRednoiseLeftChart)
        val brake = compare.findViewById<android.widget.LinearLayout>(R.id.layout_spectrumRednoiseChart).getChildAt(1)
        // Both subtest charts fill after the screen opens, so the wait lasts until each one has
        // data.
        TestServer.settle({ chart.data != null && brake.findViewById<BarChart>(R.id.spectrumRednoiseLeftChart).data != null })
        // One bar per spectrum row, at x indexes 0 and 2. Both bands fall by 6 dB, because
        // serverRecord puts them at leq - 5 and leq: 65 becomes 59 and 70 becomes 64.
        assertEquals(listOf(0 to -6f, 2 to -6f), chart.data.dataSets[0].entries.map { it.xIndex to it.`val` })
        // -6 dB matches a power ratio of 10^(-0.6) ≈ 0.25, which the table shows as -75 %.
        assertEquals("-6.0 dB(A) -75.0 %\n-6.0 dB(A) -75.0 %", subtest.findViewById<android.widget.TextView>(R.id.spectrumRednoiseTable).text)
        // each subtest keeps its own change
        assertEquals(listOf(0 to -3f, 2 to -3f), brake.findViewById<BarChart>(R.id.spectrumRednoiseLeftChart).data.dataSets[0].entries.map { it.xIndex to it.`val` })
        // -3 dB matches 10^(-0.3) ≈ 0.5, hence -50 %.
        assertEquals("-3.0 dB(A) -50.0 %\n-3.0 dB(A) -50.0 %", brake.findViewById<android.widget.TextView>(R.id.spectrumRednoiseTable).text)
        // the printed image of the subtest holds its bars
        val menu = android.widget.PopupMenu(compare, chart).menu
        // onCreateOptionsMenu fills the menu so that the print item exists for
        // performIdentifierAction.
        compare.onCreateOptionsMenu(menu)
        menu.performIdentifierAction(R.id.action_print, 0)
        // Printing writes chart images into the cache directory; the image of the first subtest's
        // left chart has this name prefix.
        val image = android.graphics.BitmapFactory.decodeFile(compare.cacheDir.listFiles()!!.first { it.name.startsWith("spectrumRednoiseLeftChart_1") }.path)
        // the lower levels are drawn red
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getPixel(x, y) == android.graphics.Color.RED } })
    }

    @Test
    fun compareChartsTheAreasOfTwoTests() {
        val mail = TestServer.user("Client")
        // The first test has the subtests Idle (60) and 2000 rpm (72); the second test has only
        // Idle (58).
        val first = serverRecord(mail, "AB1", "Engine AB1 (0.0-Mic)")
        serverRecord(mail, "AB1", "Engine /   1.Idle", first, 60f)
        serverRecord(mail, "AB1", "Engine /   2.2000 rpm", first, 72f)
        val second = serverRecord(mail, "AB1", "Engine AB1 (0.0-Mic)")
        serverRecord(mail, "AB1", "Engine /   1.Idle", second, 58f)
        MainActivity.current_user_mail = mail
        val compare = open(CompareUser::class.java, Intent().putExtra("RESULTS_RECORD_ID", first)
            .putExtra(CompareUser.FOR_COMPARE_RECORD_ID, second).putExtra(CompareUser.TEST_NAME, "Engine AB1"))
        val chart = compare.findViewById<BarChart>(R.id.commonChart)
        TestServer.settle({ chart.data != null })
        // Three slots per subtest, with the label on the first slot. The values are the first
        // test, the second test, then 0; 2000 rpm gets 0 for the second test because that test
        // lacks the subtest.
        assertEquals(listOf("1.Idle", "", "", "2.2000 rpm", "", ""), chart.data.xVals)
        assertEquals(listOf(60f, 58f, 0f, 72f, 0f, 0f), chart.data.dataSets[0].entries.map { it.`val` })
        // print saves both charts and opens the report page on them
        val menu = android.widget.PopupMenu(compare, chart).menu
        compare.onCreateOptionsMenu(menu)
        menu.performIdentifierAction(R.id.action_print, 0)
        // The chart images are named after the chart, followed by the second id and then the
        // first.
        assertTrue(java.io.File(compare.cacheDir, "commonChart-$second-$first.png").length() > 0)
        assertTrue(java.io.File(compare.cacheDir, "spectrumChart-$second-$first.png").length() > 0)
        val report = shadowOf(app).nextStartedActivity
        assertEquals(ViewHtmlPage::class.java.name, report.component!!.className)
        // The report page is given the directory that holds the images.
        assertEquals(compare.cacheDir.absolutePath, report.getStringExtra(CompareUser.TEMP_DIR))
    }

    @Test
    fun reportPageIsFilledFromTheServerAndSavedAsPdf() {
        val mail = TestServer.user("Client", "Garage")
        // An empty photo row, so the test record has a photo id.
        val photo = TestServer.one<Int>("INSERT INTO photos (photo) VALUES ('') RETURNING id")
        val test = serverRecord(mail, "AB1", "Engine AB1 (3.0-Mic)", photo = photo)
        serverRecord(mail, "AB1", "Engine /   1.Idle", test, 61.5f)
        // Markup stored as the description, to check that the report shows it as text.
        TestServer.exec("UPDATE records SET description = '<img src=x onerror=alert(1)>' WHERE id = ?", test)
        MainActivity.current_user_mail = mail
        // pagetosee picks the report page, and both record ids point to the same test.
        val page = open(ViewHtmlPage::class.java, Intent().putExtra("pagetosee", app.getString(R.string.url_report))
            .putExtra("RESULTS_RECORD_ID", test).putExtra(CompareUser.FOR_COMPARE_RECORD_ID, test)
            .putExtra(CompareUser.TEST_NAME, "Engine AB1").putExtra(CompareUser.COMPARE_INFO, ";70.0 dB(A) - 16.12.2026 10:00"))
        val loaded = page.webView
        // The page loads its template from the app assets.
        assertEquals("file:///android_asset/report.html", shadowOf(loaded).lastLoadedUrl)
        val recorder = RecordingWebView(page)
        // The recorder must become the page's webView before the page-finished call, so the
        // filling scripts land in it and not in the loaded view.
        page.webView = recorder
        // Starts the filling by hand through the client the page set on its WebView.
        shadowOf(loaded).webViewClient.onPageFinished(loaded, page.url)
        assertTrue(recorder.set("client").contains("Person Client"))
        // The scripts carry HTML with escaped slashes, so the 61.5 level appears between
        // <\/td>-closed cells.
        assertTrue(recorder.set("table1"), recorder.set("table1").contains("1.Idle <\\/td><!--61.5 --> <td> 61.5 <\\/td>"))
        // The 3.0 and Mic in the test name come back as the microphone line.
        assertTrue(recorder.set("test1"), recorder.set("test1").contains("Mic: Mic (3.0)"))
        // stored text is shown as text
        assertTrue(recorder.set("test1"), recorder.set("test1").contains("Notes: &lt;img src=x onerror=alert(1)&gt;"))
        // The test_name element receives Engine, without the plate.
        assertTrue(recorder.set("test_name").endsWith("\"Engine\""))
        // Print writes a PDF and starts a viewer intent on it.
        shadowOf(page).clickMenuItem(R.id.action_print)
        val pdf = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", pdf.type)
        val file = java.io.File(page.cacheDir, pdf.data!!.lastPathSegment!!)
        // The file begins with the PDF header bytes.
        assertTrue(file.readBytes().copyOfRange(0, 5).contentEquals("%PDF-".toByteArray()))
    }

    @Test
    fun solutionsOfTheCarMarkTheMadeOnes() {
        val mail = TestServer.user("Client", androidId = Start.android_id)
        val plate = "S${System.nanoTime()}"
        TestServer.exec("INSERT INTO user_cars (car_plate, user_mail, car_brand, car_model, car_type) VALUES (?, ?, 'Audi', 'A4', 'Sedan')", plate, mail)
        // Stored in lower case, yet listed below as made under DOOR_SEAL.
        TestServer.exec("INSERT INTO solutions (car_plate, write_date, solutions) VALUES (?, ?, 'door_seal')", plate, Timestamp(System.currentTimeMillis() - 3_600_000))
        measurementScreen()
        // The measurement screen selected this user's only car.
        assertEquals(plate, MainActivity.userCarPlates(mail)[MainActivity.carSelected])
        val solutions = open(SolutionData::class.java)
        val list = solutions.findViewById<ListView>(R.id.listiew_solutions)
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as SolutionData.CarSolution }
        // All five solution codes are listed, in this order.
        assertEquals(listOf("DOOR_SEAL", "FLOOR_MAT", "WHEEL_ARCH_LINER", "ROOF_PAD", "TRUNK_MAT"), rows.map { it.solutionCode })
        // Only the solution already stored for the car is marked with +.
        assertEquals(listOf("+", "", "", "", ""), rows.map { it.solutionChoose })
        // The calculation type starts from the type of the selected car.
        assertEquals("Sedan", solutions.findViewById<Spinner>(R.id.car_calc_type).selectedItem)
    }

    @Test
    fun solutionsReportCountsTheMaterials() {
        // Reads the remote configuration through an opened activity; later in this test the
        // material lists held in GetLogin.newItems are changed.
        RemoteConfig().remoteConfigRead(open(org.obtano.noisecapture.PrivacyPolicyActivity::class.java))
        // The car handed to the page as JSON through USER_CAR.
        val car = MeasurementUploadPGSql.UserCar(null).apply { car_plate = "AB1"; car_brand = "Audi"; car_model = "A4"; car_type = "Sedan" }
        lateinit var page: ViewHtmlPage
        // Opens the solutions report for the ';'-separated chosen and installed solutions and
        // returns the recorder with its filling scripts. page is kept so its cache directory can
        // be checked.
        fun report(solutions: String, madeEarlier: String): RecordingWebView {
            page = open(ViewHtmlPage::class.java, Intent().putExtra("pagetosee", app.getString(R.string.url_report_solutions))
                .putExtra(SolutionData.SOLUTIONS_NAME, solutions).putExtra(SolutionData.CAR_TYPE, "Sedan")
                .putExtra(SolutionData.MADE_EARLIER, madeEarlier).putExtra(SolutionData.USER_CAR, GetLogin.gson.toJson(car)))
            val loaded = page.webView
            val recorder = RecordingWebView(page)
            page.webView = recorder
            shadowOf(loaded).webViewClient.onPageFinished(loaded, page.url)
            return recorder
        }
        val recorder = report("Door seal;Floor mat", "Roof pad")
        // Style attributes are removed so the checks see only the cell contents.
        val materials = recorder.set("materialTags").replace(Regex(" style='[^']*'"), "")
        assertTrue(materials, materials.contains("<td> Damping sheet <\\/td> <td> 5 <\\/td> <td> 1 <\\/td> <td> 1 <\\/td> <td> 1.9 <\\/td>"))
        assertTrue(materials, materials.contains("<td> Seal strip <\\/td> <td> 4 <\\/td> <td> 0 <\\/td> <td> 4 <\\/td> <td> 0.1 <\\/td>"))
        assertTrue(recorder.set("total").endsWith("\"2.0\""))
        // Installed solutions are listed as installed.
        assertTrue(recorder.set("solutionTags").contains("Roof pad <\\/td><td style='text-align: center;color: #0066ff;'> installed"))
        // The report writes link1.png into the page's cache directory.
        assertTrue(java.io.File(page.cacheDir, "link1.png").length() > 0)
        // with nothing selected only the installed ones are listed
        val none = report("", "Roof pad")
        // With no solution chosen, materialTags is set to an empty string.
        assertTrue(none.set("materialTags").endsWith("\"\""))
        assertTrue(none.set("solutionTags").contains("Roof pad <\\/td><td style='text-align: center;color: #0066ff;'> installed"))
        // a material without its pack quantity is counted in pieces
        GetLogin.newItems = GetLogin.newItems!!.copy(materials_shit = listOf("Seal strip;200;10", "Damping sheet;1500;4"))
        val foam = report("Roof pad", "").set("materialTags").replace(Regex(" style='[^']*'"), "")
        assertTrue(foam, foam.contains("<td> Foam sheet <\\/td> <td> 3 <\\/td> <td> 0 <\\/td> <td> 3 <\\/td> <td> 0.0 <\\/td>"))
    }

    @Test
    fun usersSeenFollowStatusCompanyAndRegion() {
        val company = "C${System.nanoTime()}"
        // The dealer and the first client share the company, which sits among commas in the
        // client's field. The second client shares only the distributor's DE-BY region.
        val admin = TestServer.user("Admin")
        val distributor = TestServer.user("Distributor", "D", "DE-BY;")
        val dealer = TestServer.user("Dealer", company)
        val client = TestServer.user("Client", "x,$company,")
        val bavarian = TestServer.user("Client", "other", "DE-BY;")
        // Calls the server class directly, with an opened activity as its context.
        val server = MeasurementUploadPGSql(open(org.obtano.noisecapture.PrivacyPolicyActivity::class.java), MainActivity.remoteConfig)
        // Mails of the users that the account of mail can see.
        fun seen(mail: String) = server.getPGUsers(server.getPGUser(mail)!!).map { it.user_mail }
        // A client sees only itself.
        assertEquals(listOf(client), seen(client))
        // The dealer sees itself and the client whose company list contains its company.
        assertEquals(setOf(dealer, client), seen(dealer).toSet())
        // Other tests may leave users in the same region, so only these four are compared. The
        // distributor sees itself and the Bavarian client, but not the other company's pair.
        assertEquals(setOf(distributor, bavarian), seen(distributor).filter { it in listOf(distributor, bavarian, client, dealer) }.toSet())
        assertTrue(seen(admin).containsAll(listOf(admin, distributor, dealer, client, bavarian)))
        // a closed account is seen by nobody and can be moved to another device
        server.deletePGUser(client)
        // Closing the account hides it even from the admin.
        assertTrue(client !in seen(admin))
        // Moving reports 1 account, which is then bound to this device's android_id.
        assertEquals(1, server.insertMoveUserPG(client))
        assertEquals(Start.android_id, server.getPGUser(client)!!.android_id)
    }

    @Test
    fun usersListFiltersAndRegionCodes() {
        val company = "F${System.nanoTime()}"
        // This device's user is an admin, so the users list covers every account.
        TestServer.user("Admin", "HQ", androidId = Start.android_id)
        val anna = TestServer.user("Client", company).also { TestServer.exec("UPDATE users SET person_name = 'Anna Smith' WHERE user_mail = ?", it) }
        val bob = TestServer.user("Client", company).also { TestServer.exec("UPDATE users SET person_name = 'Bob Brown' WHERE user_mail = ?", it) }
        TestServer.exec("INSERT INTO user_cars (car_plate, user_mail, car_brand) VALUES (?, ?, 'BMW')", "Z$company", bob)
        val activity = measurementScreen()
        val login = GetLogin().setActivity(activity)
        // Sets the global filter, rebuilds the users list and returns each item's mail, the fourth
        // '/'-separated field.
        fun shown(filter: MeasurementUploadPGSql.FindByFields): List<String> {
            MainActivity.findByFields = filter
            login.setAdapterUsers("")
            return (0 until activity.users.adapter.count).map { activity.users.adapter.getItem(it).toString().split("/")[3] }
        }
        // A lower-case part of the name matches Anna Smith. Users from other tests may match too,
        // so only these two are compared.
        assertEquals(listOf(anna), shown(MeasurementUploadPGSql.FindByFields(person = "anna s")).filter { it in listOf(anna, bob) })
        // The plate matches regardless of case.
        assertEquals(listOf(bob), shown(MeasurementUploadPGSql.FindByFields(car_plate = "z$company")))
        // Brand and an upper-cased mail together match only Bob.
        assertEquals(listOf(bob), shown(MeasurementUploadPGSql.FindByFields(brand = "BMW", user_mail = bob.uppercase())))
        val server = MeasurementUploadPGSql(activity, activity.remoteConfig)
        // Region names become codes in sorted order, the unknown Atlantis is kept as it is, and
        // the trailing ';' is dropped.
        assertEquals("Atlantis;DE-BY;FR-IDF", server.listRegionsToStrCode("Ile-de-France;Bavaria;Atlantis;"))
        // the profile's list of all users takes this device to the user the admin picks, and only then
        MainActivity.findByFields = null
        val device = Start.android_id
        val profile = open(UserData::class.java)
        // The long click only brings up the list of all users and leaves the device id unchanged.
        profile.findViewById<android.view.View>(R.id.phone).performLongClick()
        TestServer.settle()
        assertEquals(device, Start.android_id)
        assertTrue(profile.findViewById<android.view.View>(R.id.resultsBtn).isEnabled)
        val all = profile.findViewById<Spinner>(R.id.spinerAllUsers)
        // Picking a user binds this device to that user's android_id.
        all.setSelection(all.count - 1)
        TestServer.settle()
        assertEquals(TestServer.one<String>("SELECT android_id FROM users WHERE user_mail = ?", all.selectedItem.toString().split("/")[3]), Start.android_id)
    }

    @Test
    fun deletingTheProfileClosesTheAccountAndForgetsIt() {
        val mail = TestServer.user("Client", androidId = Start.android_id)
        measurementScreen()
        // state.cfg exists once the measurement screen has logged in.
        val state = java.io.File(app.filesDir, "state.cfg")
        assertTrue(state.exists())
        val profile = open(UserData::class.java)
        // Delete marks the row closed instead of removing it, and clears the logged user, the
        // current mail and state.cfg.
        profile.findViewById<android.view.View>(R.id.deleteBtn).performClick()
        assertEquals(true, TestServer.one<Boolean>("SELECT closed FROM users WHERE user_mail = ?", mail))
        assertEquals(null, MainActivity.loggedUser)
        assertEquals("", MainActivity.current_user_mail)
        assertTrue(!state.exists())
    }
}
