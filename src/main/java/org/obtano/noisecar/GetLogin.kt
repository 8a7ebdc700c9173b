/*
 * GetLogin loads the login session in the background and then fills the users spinner on the UI
 * thread. It restores the cached session from state.cfg and rebuilds the lookup tables for
 * countries, brands, models, body types and regions. It fetches the logged user, uploads pending
 * solutions, and reloads the user lines and car plates. All results go into MainActivity's static
 * fields, which the spinner, the filter and saveState read later. setActivity must run before
 * execute, because the activity, the upload helper and fileState are only set there.
 */
package org.obtano.noisecar

import android.graphics.Color
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity

/**
 * The String arguments passed to execute are never read, and onPostExecute ignores the returned
 * string.
 */
class GetLogin(): AsyncTask<String, Void, String>() {
    /**
     * Set only by setActivity; every other method reads it, so calling them first throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var  activity: MeasurementActivity
    internal lateinit var measurementUploadPGSql:MeasurementUploadPGSql


    /**
     * Returns this so execute can be chained. fileState and measurementUploadPGSql are set before
     * loadState, because loadState reads the file and may call clearFilter on the helper.
     */
    fun setActivity(activity: MeasurementActivity): GetLogin {
        this.activity = activity
        measurementUploadPGSql = MeasurementUploadPGSql(activity,activity.remoteConfig)
        fileState = File(activity.filesDir.absolutePath + "/state.cfg")
        loadState()
        // The subtitle shows the active filter only when the restored filter has a non-empty
        // subtitle.
        if (MainActivity.findByFields != null && MainActivity.findByFields.subtitle != "") {
            activity.setSubTitle(
                activity.getString(R.string.history_report_filter) + ": " + MainActivity.findByFields.subtitle
            )
        }
        // The spinner is filled early only when a saved selection was restored; otherwise
        // onPostExecute fills it.
        if (MainActivity.userSelected != -1) {
            setAdapterUsers(activity.constraint)
        }
        return this
    }



    // Builds "status/country/name/mail/phone/material/regions" for the users spinner
    private fun userLine(user: MeasurementUploadPGSql.User): String {
        // Any exception gives "". An unknown country concatenates as the text "null". Example: a
        // Dealer with company Acme, mail a@b and phone 12 gives "S/<country
        // code>/Acme/a@b/12/<material>/<region codes>".
        try {
            return getStatusCode(user.status) + "/" +
                    MainActivity.countryToCode[user.country] + "/" +
                    (if (user.status.equals("Client")) user.person_name else user.company) + "/" +
                    user.user_mail + "/" + user.phone + "/" +
                    user.brand_material + "/" + measurementUploadPGSql.listRegionsToStrCode(user.region)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
    
    
    /**
     * Any status outside these five maps to "". The filter treats that, like "V", as a person
     * rather than a company.
     */
    private fun getStatusCode(status : String): String {
        return if (status.equals("Admin")) "A"  else
        if (status.equals("Distributor")) "D"  else
        if (status.equals("Franchasee")) "F"  else
        if (status.equals("Dealer")) "S"  else
        if (status.equals("Client")) "V"  else ""
    }

    /**
     * locateCountrys runs before loadItems(R.array.regions), because it replaces the country maps
     * and the regions step then adds the GLOBAL regions to them. Reversing the order would drop
     * those entries.
     */
    override fun doInBackground(vararg emails: String?): String {
        locateCountrys()
        // Without a connection a toast is shown and onPostExecute still runs, with the cached
        // lists only.
        if (!MainActivity.inet) {
            activity.runOnUiThread(Runnable {
                Toast.makeText(activity, R.string.no_inet, Toast.LENGTH_LONG).show()
            })
            return "exit"
        }
        try {
            // A fresh helper is made for each run, replacing the one from setActivity.
            measurementUploadPGSql = MeasurementUploadPGSql(activity,activity.remoteConfig)
            loadItems(R.array.brand)
            loadItems(R.array.model)
            loadItems(R.array.body_type)
            loadItems(R.array.regions)

            if (MainActivity.inet) {
                // A null result leaves loggedUser null, which skips everything below.
                MainActivity.loggedUser = measurementUploadPGSql.getPGUser("")
            }
            if (MainActivity.loggedUser != null) {
                var newSolutions = 0
                if (MainActivity.solutionsNew != null) {
                    // Iterating over a copy lets entries be removed from solutionsNew during the
                    // loop without a ConcurrentModificationException.
                    for (user_mail in MainActivity.solutionsNew.entries.toList()){
                        // Each entry that is uploaded leaves the pending solutions; the others
                        // stay for the next login.
                        newSolutions = measurementUploadPGSql.updateSolutionsPG(user_mail.key, MainActivity.loggedUser.user_mail,
                            System.currentTimeMillis(), user_mail.value
                        )
                        if (newSolutions == 1) {
                            MainActivity.solutionsNew.remove(user_mail.key)
                        }
                    }
                }
                // Lines sort by country code, then name, then mail, then the whole line. For
                // example "S/DE/B/..." comes before "A/FR/A/...".
                val users = measurementUploadPGSql.getPGUsers(MainActivity.loggedUser)
                    .map { userLine(it) }.sortedWith(
                        compareBy<String> { it.split("/")[1] }.thenBy{ it.split("/")[2] }.thenBy { it.split("/")[3] }.thenBy { it }
                    )
                // An empty result keeps the previously cached lists instead of clearing them.
                if (users.size > 0) {
                    MainActivity.listCarUsers = users
                }
                // The mails (field 3) are joined with the default ", " separator, for example
                // "a@x, b@y".
                val carPlates =
                    measurementUploadPGSql.getListCarPlates(
                        MainActivity.listCarUsers.joinToString { it.split("/")[3] }
                    )
                if (carPlates.size > 0) {
                    MainActivity.listCarPlates = carPlates
                }
                // The test type is set on the UI thread only when no test was chosen yet.
                if (MainActivity.testSelected == -1) {
                    activity.runOnUiThread(Runnable {
                        activity.setTestType()
                    })
                }
            }
        } finally {
            // Runs even when the block above throws, so the shared connection is closed and
            // cleared on every path. Only an SQLException from close is swallowed.
            try {
                if (MainActivity.connection != null) {
                    MainActivity.connection.close()
                    MainActivity.connection = null
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * The Timer starts GetLoginOnPostExecuteTask at once and repeats it every 2000 ms.
     */
    override fun onPostExecute(name: String) {
        setAdapterUsers(activity.constraint)
        Timer().schedule(GetLoginOnPostExecuteTask(this), 0, 2000)
    }

    /**
     * Nothing is shown when there is neither a logged user nor any cached line. With a logged user
     * and no lines, the user's own line becomes the only entry.
     */
    fun setAdapterUsers(constraint: String) {
        try {
            if (MainActivity.loggedUser == null &&
                    (MainActivity.listCarUsers == null ||
                    MainActivity.listCarUsers.isEmpty())) {
                return
            }
            if (MainActivity.listCarUsers.isEmpty() && MainActivity.loggedUser != null) {
                MainActivity.listCarUsers = listOf(userLine(MainActivity.loggedUser))
            }

            val filteredUsers: List<String> = filteredUsersByFindeFiels(MainActivity.findByFields) ?: ArrayList()
            val dataAdapter = object: ArrayAdapter<String>(activity , R.layout.my_spiner_item1_blue , filteredUsers) {
                override fun getDropDownView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        // Each row is coloured by its status letter, and the logged user's own
                        // line is then overridden to white.
                        val view: TextView = super.getDropDownView(position, convertView, parent) as TextView
                        setColorUser(view)
                        if (filteredUsers.get(position)
                                .contains(MainActivity.loggedUser.user_mail)
                        ) {
                            view.setTextColor(Color.WHITE)
                        }
                        // Every dropdown row gets the fixed SPINER_LIST_ITEM_HEIGHT.
                        view.layoutParams.height = SPINER_LIST_ITEM_HEIGHT
                        return view
                    }
            }
            dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
            )

            activity.users.adapter = dataAdapter
            // Only non-Client users may change the selected user.
            if (MainActivity.loggedUser != null &&
                !MainActivity.loggedUser.status.equals("Client")) {
                activity.users.isEnabled = true
            } else {
                activity.users.isEnabled = false
            }
            // A saved index is used only while it is inside the adapter's range; otherwise the
            // logged user's own line is looked up and selected.
            if (MainActivity.userSelected != -1 && activity.users.adapter.count > MainActivity.userSelected) {
                activity.users.setSelection(MainActivity.userSelected)
            } else if (MainActivity.loggedUser != null &&
                (userLine(MainActivity.loggedUser) != "")) {
                activity.users.setSelection(dataAdapter.getPosition(userLine(MainActivity.loggedUser)))
            }
            // An item id of zero or less means no test type is chosen yet.
            if (MainActivity.loggedUser != null && activity.test_type.getSelectedItemId() <=0) {
                activity.setTestType()
            }
            // Only Admin users may change the microphone gain.
            if (MainActivity.loggedUser == null || !MainActivity.loggedUser.status.equals("Admin")) {
                activity.microphoneGane.isEnabled = false
            } else {
                activity.microphoneGane.isEnabled = true
            }
            if (MainActivity.microphoneSelected != -1 && activity.microphoneGane.adapter.count > MainActivity.microphoneSelected) {
                activity.microphoneGane.setSelection(MainActivity.microphoneSelected)
            }
            // Non-Client users whose company is still the SELECT_COMPANY placeholder get a message
            // box asking them to set it.
            if (MainActivity.loggedUser?.company.equals(MeasurementUploadPGSql.SELECT_COMPANY) &&
                MainActivity.loggedUser.status != "Client") {
                activity.myMessageBox(activity.getString(R.string.plese_set_company))
            }
            // The drawer is initialised last. Any exception in this method is only printed.
            activity.initDrawer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null filter returns every line. In the other checks an empty filter field is replaced by
     * the line's own value, which always contains itself, so that criterion passes.
     */
    private fun filteredUsersByFindeFiels(finde: MeasurementUploadPGSql.FindByFields?): List<String> {
        if (finde == null) {
            return MainActivity.listCarUsers
        }
        // The plate and brand lookup runs once, outside the per-line lambda.
        val usersByCarsPlates = if (!finde.car_plate.equals("") || !finde.brand.equals(""))
            userMailByCarplateBrand(finde.car_plate, finde.brand,MainActivity.listCarPlates)
        else
            emptyList()
        // Fields of each line: 0 status, 1 country, 2 company/person, 3 mail, 4 phone, 5 material, 6 regions
        return MainActivity.listCarUsers?.filter {
            var ret: Boolean
            val user = it.split("/")
            // Staff lines (A, D, F, S) must equal the company filter, ignoring case. Other lines
            // must contain the person filter. If only a company is given, non-staff lines are
            // tested against "xxx"; if only a person is given, staff lines are tested against
            // "xxx".
            ret = (listOf("A","D","F","S").contains(user[0]) && user[2].toUpperCase()
                    .equals((if (finde.company != "") finde.company else if (finde.person == "") user[2] else "xxx").toUpperCase())) ||
                    (!listOf("A","D","F","S").contains(user[0]) && user[2]
                        .toUpperCase().contains((if (finde.person != "") finde.person else if (finde.company == "") user[2] else "xxx").toUpperCase()))
            if (ret) {
                ret = user[3].toUpperCase().contains((if (finde.user_mail == "") user[3] else finde.user_mail).toUpperCase())
            }
            if (ret) {
                ret = user[4].toUpperCase().contains((if (finde.phone == "") user[4] else finde.phone).toUpperCase())
            }
            if (ret) {
                // When a plate or brand is given, the line's mail must be among the owners found
                // for it.
                ret = (finde.car_plate == "" && finde.brand == "") ||
                        (usersByCarsPlates.size > 0 && usersByCarsPlates.contains(user[3]))
            }
            if (ret) {
                // The country filter is not uppercased here, unlike the other fields.
                ret = user[1].toUpperCase().contains(if (finde.country == "") user[1] else finde.country)
            }
            if (ret) {
                // For material the wildcard is "ANY", not an empty string.
                ret =  user[5].toUpperCase().contains((if (finde.material == "ANY") user[5] else finde.material).toUpperCase())
                if (ret) {
                    ret = user[6].toUpperCase().contains(if (finde.region == "") user[6] else finde.region)
                }
            }
            ret
        } ?: MainActivity.listCarUsers
    }
    /**
     * Merges a resource array with the matching NewItems list, removes duplicates, picks the
     * column for the device language and builds the lookup tables. A missing list counts as empty.
     */
    private fun loadItems(itemId:Int) {
        var rezAllLanguage: Array<String> = activity.getResources().getStringArray(itemId)
        newItems?.let {
            rezAllLanguage = rezAllLanguage.asList<String>()
                .plus(when (itemId) {
                    R.array.brand -> {
                        it.new_brands
                    }
                    R.array.model -> {
                        it.new_brand_models
                    }
                    R.array.body_type -> {
                        it.new_body_types
                    }
                    R.array.regions -> {
                        it.new_regions
                    }
                    else -> {
                        emptyArray<String>().toList()
                    }
                }?: emptyArray<String>().toList()
                ).toTypedArray()
        }
        // distinct keeps the first occurrence, so the header stays at index 0, where
        // languageColumn reads it.
        rezAllLanguage = rezAllLanguage.distinct().toTypedArray()

        var language = languageColumn(rezAllLanguage.toList())
        // If the device language is not in the header, models fall back to column 1 and all others
        // to column 0. For regions codeDecodeList adds 2 to this value.
        if (language == -1) {
            language = when(itemId) {
                R.array.model ->  1
                else ->  0
            }
        }
        // The first line is the header with the language columns
        codeDecodeList(rezAllLanguage.toList().takeLast(rezAllLanguage.toList().size-1),language,itemId)
    }
    /**
     * Each row is split on ';'. Brands and body types keep their code in field 0; models keep the
     * brand in field 0 and their code in field 1. Regions keep a group in field 0, the code in
     * field 1 and the names from field 2 on. Example: header "CODE;EN;DE", language 1, row
     * "B1;Car;Wagen" gives brandToCode["Car"] = "B1". When toMap meets duplicate keys, the last
     * row wins.
     */
    private fun codeDecodeList(currentLanguage:List<String>,language:Int,itemId:Int) {
        when(itemId) {
            R.array.brand -> {
                MainActivity.brandToCode = currentLanguage
                                .map { it.split(";")[language] to it.split(";")[0] }
                                .toMap()
                MainActivity.codeToBrand = currentLanguage
                    .map { it.split(";")[0] to it.split(";")[language] }.toMap()
                MainActivity.brands = currentLanguage
                    .map { it.split(";")[language] }.sortedWith(compareBy<String> { it }).distinct()
            }
            R.array.model -> {
                MainActivity.modelToCode = currentLanguage
                    .map { it.split(";")[language] to it.split(";")[1] }.toMap()
                MainActivity.codeToModel = currentLanguage
                    .map { it.split(";")[1] to it.split(";")[language] }.toMap()
                MainActivity.modelsBrand = currentLanguage
                    .map { it.split(";")[0] + ";" + it.split(";")[language] }.sortedWith(compareBy<String> { it }).distinct()
            }
            R.array.body_type -> {
                MainActivity.typeToCode = currentLanguage
                    .map { it.split(";")[language] to it.split(";")[0] }.toMap()
                MainActivity.codeToType = currentLanguage
                    .map { it.split(";")[0] to it.split(";")[language]  }.toMap()
                MainActivity.bodyTypes = currentLanguage
                    .map { it.split(";")[language] }.sortedWith(compareBy<String> { it }).distinct()
                // A row with exactly three fields maps its code to the third field; any other row
                // maps the code to itself.
                MainActivity.typeToSolType = currentLanguage
                        .map { it.split(";")[0] to
                                (if (it.split(";").size == 3) it.split(";")[2] else it.split(";")[0])
                        }
                        .toMap()
            }
            R.array.regions -> {
                MainActivity.regionToCode = currentLanguage
                    .map { it.split(";")[language+2] to it.split(";")[1] }.toMap()
                MainActivity.codeToRegion = currentLanguage
                    .map { it.split(";")[1] to it.split(";")[language+2] }.toMap()
                // Entries are "name;group" and are sorted by the group.
                MainActivity.regions = currentLanguage
                    .map { it.split(";")[language+2] +  ";" + it.split(";")[0] }
                        .sortedWith(compareBy<String> { it.split(";")[1] })
                            .distinct()
                // Only GLOBAL rows are kept, as "name;code" sorted by code. They are then added to
                // the country maps and the country list, so they can be chosen like countries.
                MainActivity.globalRegions = currentLanguage
                        .filter { it.split(";")[0] == "GLOBAL" }
                        .map { it.split(";")[language+2] +  ";" + it.split(";")[1] }
                        .sortedWith(compareBy<String> { it.split(";")[1] })
                        .distinct()
                MainActivity.countryToCode +=
                        MainActivity.globalRegions.map { it.split(";")[0] to it.split(";")[1] }.toMap()
                MainActivity.codeToCountry +=
                        MainActivity.globalRegions.map { it.split(";")[1] to it.split(";")[0] }.toMap()
                MainActivity.countrys = MainActivity.codeToCountry.values.toList()
                    .distinct().sorted()
            }
        }
    }

    private fun languageColumn(rezAllLanguage: List<String>): Int {
        // Compares the uppercased language code (for example "EN") with the header fields and
        // returns -1 when it is absent.
        return rezAllLanguage[0].split(";").indexOf(Locale.getDefault().language.toUpperCase())
    }

    /**
     * Makes the shared Gson skip any field that carries an annotation of type Transient at run
     * time.
     */
    class UserExclusionStrategy : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return false
        }
        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return f.getAnnotation(Transient::class.java) != null
        }
    }

    companion object {
        /**
         * Set in setActivity; loadState and saveState need it.
         */
        internal lateinit var fileState : File
        val gson: Gson = GsonBuilder().setExclusionStrategies(UserExclusionStrategy())
                .setPrettyPrinting().create()

        @JvmStatic
        val SPINER_LIST_ITEM_HEIGHT = 100
        /**
         * With the value 1, isInet makes a single attempt.
         */
        internal val ATTEMP_MAX =  1
        @JvmStatic
        var newItems :NewItems? = null

        /**
         * Blocks while it opens a TCP socket to pg_host and pg_port from remote config, with a 500
         * ms timeout. The socket is closed right away. After each IOException it sleeps 100 ms.
         */
        fun isInet() : Boolean {
            for (i in 0..ATTEMP_MAX - 1) {
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(FirebaseRemoteConfig.getInstance().getString("pg_host"), FirebaseRemoteConfig.getInstance().getLong("pg_port").toInt()), 500)
                    }
                    return true
                } catch (e: IOException) {
                    Thread.sleep(100)
                }
            }
            return false
        }
        /**
         * Country names come from the default locale. The SELECT_COUNTRY placeholder maps to the
         * empty code and back, and the sorted name list includes it. When two names collide, the
         * last one wins.
         */
        fun locateCountrys() {
            val locales = Locale.getISOCountries()
            val cCodes = ArrayList<Pair<String, String>>(locales.size)
            for (countryCode in locales) {
                val obj = Locale("", countryCode)
                cCodes.add(obj.getDisplayCountry() to countryCode )
            }
            MainActivity.countryToCode = cCodes.toMap() + (MeasurementUploadPGSql.SELECT_COUNTRY to "")
            MainActivity.codeToCountry = MainActivity.countryToCode.toList().map { (it.second to it.first ) }.toMap() +("" to MeasurementUploadPGSql.SELECT_COUNTRY)
            MainActivity.countrys = MainActivity.codeToCountry.values.toList().distinct().sorted()
        }

        /**
         * Reads the first character of the text, so empty text throws. "V" (Client), and anything
         * else not listed, falls back to light blue.
         */
        @JvmStatic fun setColorUser(tv: TextView) {
            val selUser = tv.text.subSequence(0,1).toString()
            when (selUser) {
                "F" -> tv.setTextColor(Color.YELLOW)
                "S" -> tv.setTextColor(Color.GREEN)
                "A" -> tv.setTextColor(Color.WHITE)
                "D" ->  tv.setTextColor(Color.parseColor("#FFff8000"))
                else ->tv.setTextColor(Color.parseColor("#FF66b3ff"))
            }
        }

        /**
         * The plate match is a case-insensitive substring match, while the brand match is a
         * case-sensitive substring match; an empty string matches every car. The result is
         * distinct mails in sorted order.
         */
        fun userMailByCarplateBrand(carPlate:String,
                                    carBrand:String,
                                    listCarPlates:List<MeasurementUploadPGSql.UserCar>):List<String> {
            return listCarPlates
                    .filter {it.car_plate.uppercase().contains(carPlate.uppercase()) && it.car_brand.contains(carBrand)}
                    .map  {it.user_mail}.distinct()
                    .sortedBy { it }
        }

        /**
         * Takes the comma list of the first exact plate match and adds the pending solutions
         * stored under that plate. Example: "a, B ,,c" plus pending "b" trims and drops the empty
         * entry to a, B, c, b, which uppercases and dedupes to A, B, C.
         */
        @JvmStatic fun getCarSolutions(carPlate:String): List<String> {
            return ((MainActivity.listCarPlates.filter {
                it.car_plate.equals(carPlate)
            }.let {
                if (it.size > 0) {
                    it.get(0).solutions.split(",")
                } else {
                    emptyList()
                }
            }) + if (MainActivity.solutionsNew.get(carPlate) != null)
                MainActivity.solutionsNew.get(carPlate)!!.
                map {
                    it.solutions
                }
            else
                emptyList()).map { it.trim()
            }.filter {
                it.length > 0
            }.map{ it.toUpperCase()
            }.distinct()

        }
    }

     
    /**
     * Only new_brands, new_brand_models, new_body_types and new_regions are read in this class, by
     * loadItems.
     */
    data class NewItems(
            val min_version_date :String,
            val url_for_update :String,
            val new_brands :List<String>,
            val new_brand_models :List<String>,
            val new_body_types :List<String>,
            val version_app :String,
            val version_app_beta :String,
            val version_app_alfa :String,
            val url_for_update_beta :String,
            val url_for_update_alfa :String,
            val alfa_testers :String?,
            val solutions_material :List<String>,
            val materials_shit :List<String>,
            val new_regions :List<String>
    )
    /**
     * The session snapshot written to state.cfg as JSON. Property names become JSON keys, so
     * renaming one stops that value from loading. listCarPlace holds MainActivity.listCarPlates.
     */
    data class  State(
            val listCarUsers: List<String>,
            val listCarPlace: List<MeasurementUploadPGSql.UserCar>,
            val userSelected: Int,
            val carSelected: Int,
            val loggedUser: MeasurementUploadPGSql.User,
            val microphoneSelected: Int,
            val testSelected: Int,
            val filterSelected: String,
            val findByFields: MeasurementUploadPGSql.FindByFields?,
            val solutionsNew: Map<String, List<MeasurementUploadPGSql.Companion.NewSolutions>>,
            val newItems : GetLogin.NewItems?
    )

    /**
     * A missing file does nothing. A parse failure is printed, and then nothing is assigned,
     * because fromJson runs before the assignments.
     */
    fun loadState() {
        try {
            if (fileState.isFile) {
                val state  = gson.fromJson(fileState.readText(), State::class.java)
                MainActivity.listCarUsers =  state.listCarUsers
                MainActivity.listCarPlates =  state.listCarPlace
                MainActivity.userSelected =   state.userSelected
                MainActivity.carSelected =    state.carSelected
                MainActivity.loggedUser =     state.loggedUser
                MainActivity.microphoneSelected =   state.microphoneSelected
                MainActivity.testSelected =        state.testSelected
                MainActivity.filterSelected =      state.filterSelected
                // JSON may omit solutionsNew despite its type, so null becomes an empty map.
                MainActivity.solutionsNew   = state.solutionsNew ?: HashMap<String, List<MeasurementUploadPGSql.Companion.NewSolutions>>()
                // A saved filter with a null region or brand is replaced by a cleared filter.
                MainActivity.findByFields =
                        if (state.findByFields?.region != null &&
                                state.findByFields?.brand != null)
                            state.findByFields
                        else
                            measurementUploadPGSql.clearFilter()
                // A NewItems already in memory takes priority over the saved one.
                newItems   = newItems ?: state.newItems
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Without a logged user nothing is written. Otherwise the whole file is replaced by the
     * current snapshot.
     */
    fun saveState() {
        try {
            if (MainActivity.loggedUser == null)
                return
            val state = gson.toJson(State(
                        MainActivity.listCarUsers,
                        MainActivity.listCarPlates,
                        MainActivity.userSelected,
                        MainActivity.carSelected,
                        MainActivity.loggedUser,
                        MainActivity.microphoneSelected,
                        MainActivity.testSelected,
                        MainActivity.filterSelected,
                        MainActivity.findByFields,
                        MainActivity.solutionsNew,
                        newItems
                    )
            )
            fileState.writeText(state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
