/*
 * Talks to a PostgreSQL server over JDBC through one connection kept in MainActivity.connection.
 * That connection is opened with the host, port, user and password from the remote configuration,
 * and is reopened when it is closed or points to another database. All SQL runs through query and
 * update, which bind positional parameters and close their statements and result sets. On top of
 * these, the class reads and writes users, cars, uploaded records with their band levels, photos,
 * solutions and companies, and filters users by the logged user's status. It uploads a local test
 * as a parent row, one child row per subtest, and one averaged level per frequency for each row.
 */
package org.obtano.noisecar

import android.app.Activity
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.Spinner

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.File
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties

import kotlinx.coroutines.runBlocking

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Start
import org.obtano.noisecapture.Storage
import org.orbisgis.sos.LeqStats

/**
 * The company's server: users, their cars, the uploaded measurements with their levels, photos,
 * solutions and companies, in PostgreSQL. The address and credentials come from the remote
 * configuration.
 */
class MeasurementUploadPGSql(private val activity: Activity, private val remoteConfig: FirebaseRemoteConfig) {

    /**
     * Built from the current row; a null rs gives an empty user whose texts are '' and whose
     * company is null.
     */
    class User(rs: ResultSet?) {
        var user_mail: String = rs?.getString("user_mail") ?: ""
        var android_id: String = rs?.getString("android_id") ?: ""
        var status: String = rs?.getString("status") ?: ""
        var person_name: String = rs?.getString("person_name") ?: ""
        /**
         * Left nullable. getPGUsers splits it on commas, so it may list several companies.
         */
        var company: String? = rs?.getString("company")
        var country: String = rs?.getString("country") ?: ""
        var region: String = rs?.getString("region") ?: ""
        var town: String = rs?.getString("town") ?: ""
        var address: String = rs?.getString("address") ?: ""
        var phone: String = rs?.getString("phone") ?: ""
        var brand_material: String = rs?.getString("brand_material") ?: ""
    }

    class UserCar(rs: ResultSet?) {
        var car_plate: String = rs?.getString("car_plate") ?: ""
        var user_mail: String = rs?.getString("user_mail") ?: ""
        var car_brand: String = rs?.getString("car_brand") ?: ""
        var car_model: String = rs?.getString("car_model") ?: ""
        var car_type: String = rs?.getString("car_type") ?: ""
        /**
         * getInt gives 0 for an SQL NULL, the same as the default.
         */
        var car_manuf_year: Int = rs?.getInt("car_manuf_year") ?: 0
        var country: String = rs?.getString("country") ?: ""
        /** Comma-separated codes of the solutions made on the car. */
        var solutions: String = rs?.getString("solutions") ?: ""
    }

    /**
     * clearFilter returns this all-default instance; material defaults to ANY rather than to empty
     * text.
     */
    data class FindByFields(
        var subtitle: String = "", var car_plate: String = "", var brand: String = "", var company: String = "",
        var person: String = "", var user_mail: String = "", var phone: String = "", var country: String = "",
        var material: String = "ANY", var region: String = ""
    )

    /** Level of one area (subtest) in two records. */
    data class AreaLeq(val area: String, val leq1: Float, val leq2: Float)

    /**
     * Unlike User, every column must be present. The non-null String properties and write_date
     * throw NullPointerException when the server returns NULL for them.
     */
    class PGRecord(rs: ResultSet) {
        val id = rs.getInt("id")
        val car_plate: String = rs.getString("car_plate")
        val write_date: Date = Date(rs.getTimestamp("write_date").time)
        val noiseparty_tag: String = rs.getString("noiseparty_tag")
        val info: String = rs.getString("info")
        val tags: String = rs.getString("tags")
        val description: String = rs.getString("description")
        val company: String? = rs.getString("company")
        val photo_id = rs.getInt("photo_id")
        val leq_mean = rs.getFloat("leq_mean")
    }

    companion object {
        data class testSubtestSol(
            val testId: Int, val subTestNumber: String, val subtestName: String, val write_date: Date, val solutionsQty: Int
        )

        data class NewSolutions(val solutions: String)

        /**
         * getPGUsers and insertPGUserData treat a company equal to SELECT_COMPANY as no company.
         */
        const val SELECT_COMPANY = ".Select company"
        const val SELECT_COUNTRY = ".Select country"
        const val SELECT_REGION = ".Select region"
        /**
         * Separator of region lists such as "north;south;"; blank pieces are dropped wherever a
         * list is split.
         */
        const val DELIMITER_REGION = ";"
        const val MARK_STATE = " Solutions:"
        /**
         * Modes of insertPGUserCarData.
         */
        const val NEW = 0
        const val UPDATE = 1
        const val DELETE = 2

        /** Base64 of a file. */
        fun encoder(path: String): String = Base64.getEncoder().encodeToString(File(path).readBytes())

        /** Writes the file that a Base64 string holds. */
        fun decoder(base64: String, path: String) = File(path).writeBytes(Base64.getDecoder().decode(base64))

        /** "Engine /   1.Idle" gives "1.Idle"; a name without subtest is kept whole. */
        internal fun area(testName: String) = testName.split(" / ").last().trim()

        /**
         * Gives the part of the area before the first dot, so "1.Idle" gives "1"; an area without
         * a dot comes back whole.
         */
        internal fun subTestNumber(testName: String) = area(testName).split(".")[0]
    }

    private fun connection(): Connection {
        // The base name of the settings, when set, names the database; a connection to another one is closed.
        val base = PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_basename", "")
        val database = if (base.isNullOrEmpty()) remoteConfig.getString("pg_database") else base
        // A null, closed or mismatched connection is replaced. Otherwise the shared one is reused
        // across calls and across instances of this class.
        if (MainActivity.connection == null || MainActivity.connection.isClosed || MainActivity.connection.catalog != database) {
            MainActivity.connection?.close()
            val props = Properties()
            props.setProperty("user", remoteConfig.getString("pg_user"))
            props.setProperty("password", remoteConfig.getString("pg_password"))
            // runBlocking holds the calling thread until openPGConnection returns, so every method
            // here blocks while a connection is opened.
            runBlocking {
                openPGConnection("jdbc:postgresql://${remoteConfig.getString("pg_host")}:" +
                        "${remoteConfig.getString("pg_port")}/$database", props)
            }
        }
        // Returns whatever MainActivity.connection holds after the check, the same object that all
        // callers share.
        return MainActivity.connection
    }

    /**
     * Binds args to the ? placeholders in order, from JDBC index 1, and maps each row with row.
     * use closes the result set and statement even when row throws.
     */
    private fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> {
        connection().prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeQuery().use { rs ->
                val result = ArrayList<T>()
                while (rs.next()) result.add(row(rs))
                // The return from inside use still closes both resources.
                return result
            }
        }
    }

    /**
     * Returns the number of affected rows from executeUpdate.
     */
    private fun update(sql: String, vararg args: Any?): Int =
        connection().prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeUpdate()
        }

    /** The user of this mail, or of this device when the mail is "". */
    fun getPGUser(mail: String): User? = if (mail == "")
        /**
         * Closed accounts are never returned, and with several matches the first row wins.
         */
        query("SELECT * FROM users WHERE android_id = ? AND NOT closed", Start.android_id) { User(it) }.firstOrNull()
    else
        query("SELECT * FROM users WHERE user_mail = ? AND NOT closed", mail) { User(it) }.firstOrNull()

    /**
     * The users a user may see: an Admin all, a Distributor those of its regions (of its country
     * without regions), a Franchasee or Dealer those of its company, a Client itself.
     */
    fun getPGUsers(logged: User): List<User> {
        // All open users are fetched and then filtered in memory.
        val users = query("SELECT * FROM users WHERE NOT closed") { User(it) }
        val regions = logged.region.split(DELIMITER_REGION).filter { it.isNotBlank() }
        // The logged user always sees itself. A Distributor with region "north;south;" sees users
        // whose region list holds north or south, and one with a blank region sees its whole
        // country. A Franchasee or Dealer needs a real company and matches users whose
        // comma-separated company list contains it. Any other status sees only itself.
        return users.filter { u ->
            u.user_mail == logged.user_mail || when (logged.status) {
                "Admin" -> true
                "Distributor" -> if (regions.isEmpty()) u.country == logged.country
                    else u.region.split(DELIMITER_REGION).any { it.isNotBlank() && it in regions }
                "Franchasee", "Dealer" -> !logged.company.isNullOrBlank() && logged.company != SELECT_COMPANY &&
                        (u.company ?: "").split(",").contains(logged.company)
                else -> false
            }
        }.sortedWith(compareBy<User, String>(UserMailSortedByComparator()) { it.user_mail })
    }

    /**
     * Joins all solution codes of a car's solution rows into one comma list, or '' when it has
     * none. ANY (?) takes a text array of mails.
     */
    private val carSelect = "SELECT c.*, coalesce((SELECT string_agg(s.solutions, ',') FROM solutions s " +
            "WHERE s.car_plate = c.car_plate), '') AS solutions FROM user_cars c WHERE c.user_mail = ANY (?)"

    /**
     * Turns "'a', 'b'" into a and b: spaces and single quotes are stripped and empty pieces
     * dropped.
     */
    private fun mails(list: String) = list.split(",").map { it.trim().trim('\'') }.filter { it.isNotEmpty() }.toTypedArray()

    /** Cars of the users of a comma-separated mail list. */
    fun getListCarPlates(mails: String): List<UserCar> =
        query(carSelect, connection().createArrayOf("text", mails(mails))) { UserCar(it) }
            .sortedWith(compareBy<UserCar, String>(CarPlateCompareByComparator()) { it.car_plate })

    /** Cars of the users of a comma-separated list of quoted mails. */
    fun getPGUserCars(quotedMails: String): List<UserCar> = getListCarPlates(quotedMails)

    /**
     * Reads the activity's on-screen fields; a spinner with no selection gives "".
     */
    private fun text(id: Int) = activity.findViewById<EditText>(id).text.toString().trim()
    private fun selected(id: Int) = activity.findViewById<Spinner>(id).selectedItem?.toString() ?: ""

    /** Saves the profile shown by UserData; a new mail registers a user on this device. */
    fun insertPGUserData(androidId: String) {
        // The order must match the column lists below. Later lines use index 0 for mail, 2 for
        // status, 3 for person, 4 for company and 9 for phone.
        val user = arrayOf(
            text(R.id.editMail), androidId.ifEmpty { Start.android_id }, selected(R.id.spinerStatus).ifEmpty { "Client" },
            text(R.id.editPerson), text(R.id.editNewCompany).ifEmpty { selected(R.id.spinerCompany) },
            selected(R.id.spinerCountry), text(R.id.editRegion), text(R.id.editTown), text(R.id.editAddress),
            text(R.id.editPhone), selected(R.id.spinerMaterial)
        )
        // Decides whether the edited profile is the logged user's own before current_user_mail
        // changes.
        val own = MainActivity.loggedUser == null || MainActivity.loggedUser.user_mail == MainActivity.current_user_mail
        // An empty current mail means a new user; otherwise the row found by the old mail is
        // rewritten.
        if (MainActivity.current_user_mail == "") {
            update("INSERT INTO users (user_mail, android_id, status, person_name, company, country, region, town, " +
                    "address, phone, brand_material) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", *user)
        } else {
            update("UPDATE users SET user_mail = ?, android_id = ?, status = ?, person_name = ?, company = ?, country = ?, " +
                    "region = ?, town = ?, address = ?, phone = ?, brand_material = ? WHERE user_mail = ?",
                *user, MainActivity.current_user_mail)
            // the user's cars, tests and solutions follow a changed mail
            for (table in listOf("user_cars", "records", "solutions"))
                update("UPDATE $table SET user_mail = ? WHERE user_mail = ?", user[0], MainActivity.current_user_mail)
        }
        // A user who isn't a Client and has a real company adds it to companies; an insert that
        // conflicts is skipped, leaving the existing row as it was.
        if (user[2] != "Client" && user[4] != SELECT_COMPANY) {
            update("INSERT INTO companies (company, contact) VALUES (?, ?) ON CONFLICT DO NOTHING",
                user[4], "${user[3]} ${user[9]} ${user[0]}")
        }
        MainActivity.current_user_mail = user[0]
        // The logged user is reloaded only when it edited itself, so an admin editing another
        // profile stays logged in as itself.
        if (own) MainActivity.loggedUser = getPGUser(user[0])
        (activity as? MainActivity)?.myMessageBox(activity.getString(R.string.success))
    }

    /** Adds, updates or deletes a car of the current user from the fields of UserCarData. */
    fun insertPGUserCarData(mode: Int, carPlate: String) {
        // A manufacturing year that doesn't parse is stored as 0.
        val car = arrayOf<Any>(
            text(R.id.editPlate), selected(R.id.spinnerBrand), selected(R.id.spinnerModel), selected(R.id.spinnerBodyType),
            selected(R.id.spinnerManufYear).toIntOrNull() ?: 0, selected(R.id.spinerCountry)
        )
        // Any other mode does nothing. UPDATE and DELETE find the car by its old plate and the
        // current user's mail.
        when (mode) {
            NEW -> update("INSERT INTO user_cars (car_plate, car_brand, car_model, car_type, car_manuf_year, country, " +
                    "user_mail) VALUES (?, ?, ?, ?, ?, ?, ?)", *car, MainActivity.current_user_mail)
            UPDATE -> update("UPDATE user_cars SET car_plate = ?, car_brand = ?, car_model = ?, car_type = ?, " +
                    "car_manuf_year = ?, country = ? WHERE car_plate = ? AND user_mail = ?", *car, carPlate, MainActivity.current_user_mail)
            DELETE -> update("DELETE FROM user_cars WHERE car_plate = ? AND user_mail = ?", carPlate, MainActivity.current_user_mail)
        }
    }

    /** Moves a closed account to this device; the number of accounts moved. */
    fun insertMoveUserPG(mail: String): Int =
        update("UPDATE users SET android_id = ?, closed = false WHERE user_mail = ? AND closed", Start.android_id, mail)

    /** Closes an account, which can then be moved to another device. */
    fun deletePGUser(mail: String): Int = update("UPDATE users SET closed = true WHERE user_mail = ?", mail)

    /** Lines "tag #id" and "leq dB(A) - dd.MM.yyyy HH:mm Solutions: n" of a user's tests, newest first. */
    fun getPGUserMeasuremens(mail: String, carPlate: String): List<String> {
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // An empty carPlate turns off the plate filter, and only top-level tests with parent_id 0
        // are listed. Each line runs one more query to count solutions.
        return query("SELECT * FROM records WHERE user_mail = ? AND parent_id = 0 AND (? = '' OR car_plate = ?) " +
                "ORDER BY write_date DESC, id DESC", mail, carPlate, carPlate) { PGRecord(it) }.map {
            "${it.noiseparty_tag} #${it.id}\n${String.format("%.1f", it.leq_mean)} dB(A) - ${format.format(it.write_date)}" +
                    "$MARK_STATE ${getSolutionTags(it.car_plate, it.write_date).size}"
        }
    }

    /** An uploaded record; the callers hand no connection of their own, the shared one serves. */
    fun getPGRecord(id: Int, conn: Connection?): PGRecord? =
        query("SELECT * FROM records WHERE id = ?", id) { PGRecord(it) }.firstOrNull()

    /** Codes of the solutions made on a car up to a date. */
    fun getSolutionTags(carPlate: String, date: Date): ArrayList<String> = ArrayList(
        query("SELECT solutions FROM solutions WHERE car_plate = ? AND write_date <= ?", carPlate, Timestamp(date.time))
        { it.getString(1) }.flatMap { it.split(",") }.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
    )

    /** Stores solutions made on a car; 1 when stored, 0 when the server refuses them. */
    fun updateSolutionsPG(carPlate: String, userMail: String, utc: Long, solutions: List<NewSolutions>): Int = try {
        // All entries share the time stamp utc; an SQLException from any insert is caught and
        // gives 0.
        solutions.forEach {
            update("INSERT INTO solutions (car_plate, write_date, solutions, user_mail) VALUES (?, ?, ?, ?)",
                carPlate, Timestamp(utc), it.solutions, userMail)
        }
        1
    } catch (e: SQLException) {
        e.printStackTrace()
        0
    }

    /** Subtests of the tests of a comma-separated id list. */
    fun getTestSubtests(testIds: String): List<testSubtestSol> {
        // Pieces that aren't numbers are dropped, so "3, x,7" queries tests 3 and 7.
        val ids = testIds.split(",").mapNotNull { it.trim().toIntOrNull() }.toTypedArray()
        // Joins each subtest row to its parent test. The parent's columns feed PGRecord, and the
        // subtest's tag gives its number and name. Rows with the same test and subtest number are
        // then kept once.
        return query("SELECT s.noiseparty_tag AS sub_tag, p.* FROM records s JOIN records p ON s.parent_id = p.id WHERE p.id = ANY (?)",
            connection().createArrayOf("integer", ids)) {
            val parent = PGRecord(it)
            // Runs one query per joined row to count the solutions.
            testSubtestSol(parent.id, subTestNumber(it.getString("sub_tag")), area(it.getString("sub_tag")), parent.write_date,
                getSolutionTags(parent.car_plate, parent.write_date).size)
        }.distinctBy { it.testId to it.subTestNumber }.sortedWith(compareBy(SubtestNameSelector, SubtestWriteDateSelector))
    }

    /**
     * Gives the levels of one uploaded record from record_leqs as (frequency, level) pairs, by
     * ascending frequency.
     */
    private fun levels(recordId: Int) =
        query("SELECT frequency, leq FROM record_leqs WHERE record_id = ? ORDER BY frequency", recordId) { it.getInt(1) to it.getFloat(2) }

    /** Levels of each area of two tests: leq1 of the first, leq2 of the second. */
    fun getRecordCommon(id1: Int, id2: Int, areaLeqs: List<AreaLeq>, progress: MeasurementManager.ProgressionCallBack?) {
        // Child tags are reduced to their area names. A test without children falls back to its
        // own row, named by its tag up to " (". toMap keeps the last level when two areas share a
        // name.
        fun areas(id: Int) = query("SELECT noiseparty_tag, leq_mean FROM records WHERE parent_id = ? ORDER BY id", id) {
            area(it.getString(1)) to it.getFloat(2)
        }.ifEmpty {
            query("SELECT noiseparty_tag, leq_mean FROM records WHERE id = ?", id) { it.getString(1).split(" (")[0] to it.getFloat(2) }
        }.toMap()
        val first = areas(id1)
        val second = areas(id2)
        // Takes the union of both tests' areas; an area missing from one test gets 0 for that
        // test.
        val names = (first.keys + second.keys).distinct().sortedWith(StringComparator())
        progress?.onCreateCursor(names.size)
        for (name in names) {
            (areaLeqs as MutableList<AreaLeq>).add(AreaLeq(name, first[name] ?: 0f, second[name] ?: 0f))
            // A callback that returns false stops the filling early; onDeleteCursor still runs.
            if (progress?.onCursorNext() == false) break
        }
        progress?.onDeleteCursor()
    }

    /** Band levels of one subtest of each of the tests of a comma-separated id list. */
    fun getRecordLeqs(testIds: String, frequencies: MutableList<Int>, leqValues: MutableList<Array<Float?>>,
                      progress: MeasurementManager.ProgressionCallBack?, subTestNumber: String) {
        val ids = testIds.split(",").mapNotNull { it.trim().toIntOrNull() }.toTypedArray()
        // Keeps the children of the listed tests whose subtest number matches. For example, "1"
        // keeps "Engine / 1.Idle" and drops "Engine / 2.Run".
        val records = query("SELECT id, noiseparty_tag FROM records WHERE parent_id = ANY (?) ORDER BY id",
            connection().createArrayOf("integer", ids)) { it.getInt(1) to it.getString(2) }
            .filter { subTestNumber(it.second) == subTestNumber.trim() }
        progress?.onCreateCursor(records.size)
        for ((id, _) in records) {
            val levels = levels(id)
            // The first record's frequencies set the columns, and later rows are taken to list the
            // same frequencies in the same order.
            if (frequencies.isEmpty()) frequencies.addAll(levels.map { it.first })
            leqValues.add(levels.map { it.second as Float? }.toTypedArray())
            if (progress?.onCursorNext() == false) break
        }
        progress?.onDeleteCursor()
    }

    fun getPhotoStr(id: Int): String = try {
        // A missing photo or any error gives "".
        query("SELECT photo FROM photos WHERE id = ?", id) { it.getString(1) }.firstOrNull() ?: ""
    } catch (e: Exception) {
        uploadLogger.error(e.localizedMessage, e)
        ""
    }

    /** "company;contact" of each company. */
    val listCompanys: List<String>
        get() = query("SELECT company, contact FROM companies ORDER BY company") { "${it.getString(1)};${it.getString(2)}" }

    /** Codes of region names "a;b;", in the same form. */
    fun listRegionsToStrCode(region: String): String = region.split(DELIMITER_REGION).filter { it.isNotBlank() }
        .map { MainActivity.regionToCode[it] ?: it }.sortedWith(StringComparator()).joinToString(DELIMITER_REGION)

    fun clearFilter(): FindByFields = FindByFields()

    /**
     * Sends a finished local test, its subtests and their band levels; the photo string holds the
     * photo and the saved spectrogram parts. Returns the server id of the test, 0 when it failed.
     */
    fun uploadTest(recordId: Int): Int = try {
        val manager = MeasurementManager(activity)
        val record = manager.getRecord(recordId)
        SpectrogramSave.renameCuttedSpectro(activity.filesDir, record)
        val images = SpectrogramSave.sumSpectrImages(activity.filesDir, record)
        // Stores the joined spectrogram images with the delimiter in front, or "" when there are
        // none, and keeps the new photo id.
        val photoId = query("INSERT INTO photos (photo) VALUES (?) RETURNING id", if (images.isEmpty()) "" else
            SpectrogramSave.IMAGE_DELIMITER + images) { it.getInt(1) }[0]
        // The plate is the part of userCar before the first "/".
        val plate = record.userCar.split("/")[0]
        val company = getPGUser(record.userMail)?.company
        // A record without its own mean falls back to its subtests' average.
        val leq = if (record.leqMean > 0) record.leqMean else manager.getAvrSubtest(record.id)
        // The tag sent is the local tag, the plate or "-" when there is none, and the gain and
        // microphone in parentheses.
        val id = insertRecord(manager, record, 0, "${record.noisePartyTag} ${plate.ifEmpty { "-" }} (${record.gain}-${record.microphone})",
            GetPlace().setActivity(activity).getInfo(record), company, photoId, leq)
        // Subtests are sent as children of id, with no info and photo id 0.
        for (sub in manager.getSubtests(record.id)) insertRecord(manager, sub, id, sub.noisePartyTag, "", company, 0, sub.leqMean)
        id
    } catch (e: Exception) {
        uploadLogger.error(e.localizedMessage, e)
        0
    }

    /**
     * Inserts one record row, then one record_leqs row per frequency holding that band's mean over
     * all the local record's seconds. Returns the new server id.
     */
    private fun insertRecord(manager: MeasurementManager, record: Storage.Record, parentId: Int, tag: String, info: String,
                             company: String?, photoId: Int, leq: Float): Int {
        val id = query("INSERT INTO records (parent_id, user_mail, car_plate, noiseparty_tag, info, tags, description, " +
                "company, photo_id, leq_mean, write_date) VALUES (?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?) RETURNING id",
            parentId, record.userMail, record.userCar.split("/")[0], tag, info, record.description, company, photoId, leq,
            Timestamp(record.utc)) { it.getInt(1) }[0]
        val frequencies = ArrayList<Int>()
        val rows = ArrayList<Array<Float>>()
        manager.getRecordLeqs(record.id, frequencies, rows, null)
        frequencies.forEachIndexed { i, f ->
            val stats = LeqStats()
            rows.forEach { stats.addLeq(it[i].toDouble()) }
            // Each band is a separate insert.
            update("INSERT INTO record_leqs (record_id, frequency, leq) VALUES (?, ?, ?)", id, f, stats.leqMean.toFloat())
        }
        return id
    }
}
