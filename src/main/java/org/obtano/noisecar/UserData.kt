/*
 * Loads one user's profile through MeasurementUploadPGSql, fills the screen's spinners and text
 * fields from it, and saves edits back with insertPGUserData. onCreate builds the status, company,
 * brand material and country lists. It then enables, disables or hides fields according to the
 * logged user's status and to fromFindUser, which is set when someone else's profile is open. Each
 * country selection rebuilds the region spinner through regionSpiner, which also keeps editRegion
 * as a delimiter-joined region list. For an Admin, newLoggedUser fills a spinner of all users
 * whose choice switches Start.android_id. The companion holds the field validation, the company
 * list builder and the e-mail watcher used by onCreate.
 */
package org.obtano.noisecar

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.Start
import java.util.Locale

class UserData : MainActivity() {
    /**
     * Becomes 1 when the profile being shown is not the logged user's own. It gates status,
     * company, region and material editing, and decides which android id is sent on save.
     */
    var fromFindUser: Int = 0
    private lateinit var menuSetting: MenuItem
    /**
     * Assigned from getPGUser both in onCreate and in the country listener; being lateinit, any
     * read before either assignment throws.
     */
    private lateinit var user: MeasurementUploadPGSql.User
    private lateinit var adapterRegion: ArrayAdapter<String>
    /**
     * The android_id of the loaded profile. It is sent to insertPGUserData only when fromFindUser
     * is 1; otherwise an empty string is sent.
     */
    var old_android_id: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_data)
        initDrawer()
        title = title.toString() + " " + current_user_mail
        // Extract information if called from findUser
        fromFindUser = this.intent.getIntExtra("FROM_FIND_USER", 0)
        // The extra is not needed for this mode: logged in as a@x and viewing b@x sets 1
        // regardless of the intent.
        if (loggedUser != null && current_user_mail != loggedUser.user_mail) fromFindUser = 1
        // Init PG driver
        val measurementUploadPGSql = MeasurementUploadPGSql(
            this, remoteConfig
        )
        // Status
        val status = resources.getStringArray(R.array.status)
        // Stays empty if the logged status matches none of the roles below, because the else
        // branch returns it unchanged.
        var adapter1status: List<String> = ArrayList()
        val spinerStatus = findViewById<Spinner>(R.id.spinerStatus)
        spinerStatus.isEnabled = false
        // Company
        val newCompany = findViewById<EditText>(R.id.editNewCompany)
        newCompany.visibility = View.VISIBLE

        newLoggedUser(measurementUploadPGSql)

        // Sorted by natural String order, which is case-sensitive, so "Zeta" sorts before "acme".
        val companys: List<String> = getCompanyLoggedUser()
        val spinerCompany = findViewById<Spinner>(R.id.spinerCompany)
        val adapterCompanys: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item, companys.sortedWith(compareBy { it }))
        adapterCompanys.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinerCompany.adapter = adapterCompanys

        if(loggedUser == null || loggedUser.status == "Client") {
            spinerCompany.isEnabled = false
            newCompany.isEnabled = false
        }

        if (loggedUser != null)
        {
            // Each lower role drops one more entry from the end of R.array.status, so this relies
            // on the array being ordered from highest to lowest rank. With five entries, a Dealer
            // gets the first two. An empty status gets the same list as a Client.
            adapter1status = when (loggedUser.status) {
                "Admin" -> status.toList()
                "Distributor" -> status.toList().dropLast(1)
                "Franchasee" -> status.toList().dropLast(2)
                "Dealer" -> status.toList().dropLast(3)
                "Client" -> status.toList().dropLast(4)
                "" -> status.toList().dropLast(4)
                else -> adapter1status
            }
            // Unable brend category
            findViewById<View>(R.id.spinerMaterial).isEnabled = false

            // On someone else's profile, the contact, location and company fields become
            // read-only; only the find-user branch below can re-enable some of them.
            if (loggedUser.user_mail != current_user_mail){
                // Unable user data fields
                // country, region, company
                findViewById<View>(R.id.spinerCountry).isEnabled = false
                findViewById<View>(R.id.spinerRegion).isEnabled = false
                findViewById<View>(R.id.editRegion).isEnabled = false

                findViewById<View>(R.id.editPerson).isEnabled = false
                findViewById<View>(R.id.editTown).isEnabled = false
                findViewById<View>(R.id.editAddress).isEnabled = false
                findViewById<View>(R.id.editMail).isEnabled = false
                findViewById<View>(R.id.editPhone).isEnabled = false
                findViewById<View>(R.id.spinerCompany).isEnabled = false
                // if fromFindUser and Admin or Distributor user
                // enable status and company
                if (fromFindUser == 1) {
                    if (loggedUser.status == "Admin" || loggedUser.status == "Distributor") {
                        spinerStatus.isEnabled = true
                        spinerCompany.isEnabled = true
                    }
                    if(loggedUser.status == "Admin")
                        findViewById<View>(R.id.spinerMaterial).isEnabled = true
                }
                if (fromFindUser != 1) findViewById<View>(R.id.resultsBtn).visibility = View.GONE
            }
            // Hide new company field for Client user
            if(loggedUser.status == "Client") findViewById<View>(R.id.editNewCompany).visibility = View.GONE
        }
        else adapter1status = status.toList().dropLast(4)
        // Is not logged or logged Client user without company
        if(loggedUser == null ||
            ( loggedUser.status == "Client" && ( loggedUser.company.isNullOrEmpty() || loggedUser.company == MeasurementUploadPGSql.SELECT_COMPANY)
            )
        ){
            // Disable company field
            findViewById<View>(R.id.spinerCompany).visibility = View.GONE
            findViewById<View>(R.id.company).visibility = View.GONE
            findViewById<View>(R.id.editNewCompany).visibility = View.GONE
        }
        /******************** Status ********************/
        val adapterStatus: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item, adapter1status)
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinerStatus.adapter = adapterStatus

        /******************** Brend categories ********************/
        val brend_categories = resources.getStringArray(R.array.brand_material)
        val adapterBrend: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                brend_categories
            )
        adapterBrend.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinerBrend = findViewById<Spinner>(R.id.spinerMaterial)
        spinerBrend.adapter = adapterBrend
        // Clients and anonymous users see neither brand material nor status, so the status stays
        // whatever the loaded profile selects.
        if(loggedUser == null || loggedUser.status == "Client") {
            spinerBrend.visibility = View.GONE
            findViewById<View>(R.id.material_brand).visibility = View.GONE
            findViewById<View>(R.id.status).visibility = View.GONE
            findViewById<View>(R.id.spinerStatus).visibility = View.GONE
        }

        /******************** Country ********************/
        // country Spinner
        val adapterCountrys: ArrayAdapter<String> =
            ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                countrys
            )
        adapterCountrys.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinerCountry = findViewById<Spinner>(R.id.spinerCountry)
        spinerCountry?.adapter = adapterCountrys
        // The detected country is preselected only on one's own profile or when nobody is logged
        // in; another user's country is set later from their record.
        if (currentCountry.length > 0 && (loggedUser == null || loggedUser.user_mail== current_user_mail)){
            spinerCountry?.setSelection(adapterCountrys.getPosition(currentCountry))
        }
        // Every country selection re-reads current_user_mail's record to get the stored region,
        // replaces user with it, and rebuilds the region spinner for the newly chosen country.
        spinerCountry.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    id: Int,
                    l: Long
                ) {
                    val pgUser1 = measurementUploadPGSql.getPGUser(current_user_mail)
                    val selectRegion = pgUser1?.region ?: ""
                    if (pgUser1 != null) user = pgUser1
                    regionSpiner(regions, spinerCountry.selectedItem.toString(), selectRegion)

                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        /******************** User Data ********************/
        val editMail = findViewById<EditText>(R.id.editMail)
        // Attached before the mail is filled in below, so the loaded address is validated at once.
        editMail.addTextChangedListener(textWatcher(editMail))
        // An empty mail means there is no profile to load, so the screen switches to the
        // move-account flow instead.
        if (current_user_mail != ""){
            val pgUser = measurementUploadPGSql.getPGUser(current_user_mail)
            if(pgUser == null){
                Toast.makeText(
                    applicationContext,
                    this.getString(R.string.not_load_data),
                    Toast.LENGTH_LONG
                ).show()
                // Returning here skips the save and delete button setup, so those buttons get no
                // listeners after a failed load.
                return
            }
            user = pgUser!!
            old_android_id = user.android_id
            // status
            spinerStatus.setSelection(adapterStatus.getPosition(user.status))
            // person
            val editPerson = findViewById<EditText>(R.id.editPerson)
            editPerson.setText(user.person_name)
            // brend material
            if(loggedUser?.status == "Distributor" && fromFindUser == 1 && spinerStatus.selectedItem!= null) {
                if (spinerStatus.selectedItem.toString() == "Franchasee" || spinerStatus.selectedItem.toString() == "Dealer") {
                    spinerBrend.setSelection(adapterBrend.getPosition(loggedUser!!.brand_material))
                }
            }
            // company, companies
            if((loggedUser?.status == "Franchasee" || loggedUser?.status == "Dealer")
                && fromFindUser == 1 && spinerStatus.selectedItem!= null && spinerStatus.selectedItem.toString() == "Client"
                && (user.company.isNullOrBlank() || !(user.company?.contains(loggedUser!!.company + ",") == true))){
                // When a Franchasee or Dealer edits a Client whose companies lack theirs, their
                // company is added. A blank company selects it in the spinner; otherwise it is
                // appended to the comma list. For example, "A," becomes "A,,B,", and the replace
                // turns that into "A,B,".
                if(user.company.isNullOrBlank()) spinerCompany.setSelection(adapterCompanys.getPosition(loggedUser!!.company))
                else newCompany.setText((user.company + "," + loggedUser!!.company + ",").replace(",,",","))
            }
            else if(!user.company.isNullOrBlank() && user.company?.contains(",") == true){
                newCompany.setText(user.company)
            }
            else spinerCompany.setSelection(adapterCompanys.getPosition(user.company))
            // town
            findViewById<EditText>(R.id.editTown).setText(user.town)
            // address
            findViewById<EditText>(R.id.editAddress).setText(user.address)
            // mail
            findViewById<EditText>(R.id.editMail).setText(user.user_mail)
            // phone
            findViewById<EditText>(R.id.editPhone).setText(user.phone)
            // country,
            findViewById<Spinner>(R.id.spinerCountry).setSelection(adapterCountrys.getPosition(user.country))
            // region
            regionSpiner(regions, spinerCountry.selectedItem.toString(), user.region)
            // brend
            findViewById<Spinner>(R.id.spinerMaterial).setSelection(adapterBrend.getPosition(user.brand_material))
        } else {
            // In the move flow the typed mail names an old account. If getPGUser still finds it, a
            // message shows that account's android id. Otherwise insertMoveUserPG runs, and a
            // result of 0 means nothing was found. The button is re-enabled only on failure.
            findViewById<Button>(R.id.moveBtn).visibility = View.VISIBLE
            findViewById<Button>(R.id.moveBtn).setOnClickListener {
                it.isEnabled = false
                val oldMail = findViewById<EditText>(R.id.editMail).text.toString()
                val user = measurementUploadPGSql.getPGUser(oldMail)
                if(user != null){
                    myMessageBox(String.format(getText(R.string.no_close_account).toString(), oldMail, user.android_id))
                    it.isEnabled = true
                } else {
                    val updated = measurementUploadPGSql.insertMoveUserPG(findViewById<EditText>(R.id.editMail).text.toString())
                    if(updated == 0) {
                        myMessageBox(String.format(getText(R.string.no_found_account).toString(), oldMail))
                        it.isEnabled = true
                    }
                    else myMessageBox(getText(R.string.success) as String)
                }
            }
        }
        // Btn found or save
        val saveBtn = findViewById<Button>(R.id.resultsBtn)
        if (loggedUser != null) saveBtn.text = getText(R.string.edit).toString()
        saveBtn.setOnClickListener {
            var valit = true
            // The checks run in order and stop at the first empty field, so only one message
            // appears per click.
            if(valit) valit = isEmptyField(this, R.id.editPerson, "EditText", R.string.contact_person)
            // The company is required only when a non-Client edits their own profile and leaves
            // the new-company text empty.
            if (valit && fromFindUser == 0 && loggedUser != null && loggedUser!!.status != "Client"
                && findViewById<EditText>(R.id.editNewCompany).text.isEmpty()) {
                    valit = isEmptyField(this, R.id.spinerCompany, "Spinner", R.string.company)
            }
            if(valit) valit = isEmptyField(this, R.id.spinerCountry, "Spinner", R.string.country)
            if(valit) valit = isEmptyField(this, R.id.editTown, "EditText", R.string.town)
            if(valit) valit = isEmptyField(this, R.id.editMail, "EditText", R.string.email)
            if(!valit) return@setOnClickListener
            val newMailUser = findViewById<EditText>(R.id.editMail).text.toString()
            // Changing the mail to one that already has a record aborts the save with a message
            // naming that mail.
            if (current_user_mail != newMailUser){
                val pgUser1 = measurementUploadPGSql.getPGUser(newMailUser)
                if (pgUser1 != null) {
                    myMessageBox(
                        String.format(
                            this.getString(R.string.enter_new_email),
                            newMailUser
                        )
                    )
                    return@setOnClickListener
                }
            }
            // Disabled before the insert so a second click cannot send it again; nothing in this
            // class re-enables it.
            saveBtn.isEnabled = false
            measurementUploadPGSql.insertPGUserData(
                if (fromFindUser == 1)
                    old_android_id
                else
                    ""
            )
        }
        // Btn delete
        if (loggedUser != null && loggedUser!!.user_mail == current_user_mail) {
            findViewById<View>(R.id.deleteBtn)
                .setOnClickListener(UserDeleteClickListener(this, measurementUploadPGSql))
        } else findViewById<View>(R.id.deleteBtn).visibility = View.GONE
    }

    /**
     * Each regions entry is "name;code". An entry is kept when its code is empty or equals
     * countryToCode for the chosen country. For example, "Bavaria;DE" is kept only for a country
     * that maps to DE. An entry without ";" makes split()[1] throw.
     */
    private fun regionSpiner(
        regions: MutableList<String>,
        selectCountry: String,
        currentRegion: String
    ) {
        val newRegions = regions.filter {
            (it.split(";")[1] == "" || it.split(";")[1] == countryToCode[selectCountry])
        }.map { it.split(";")[0] }
        adapterRegion =
            ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                newRegions
            )
        adapterRegion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinerRegion = findViewById<Spinner?>(R.id.spinerRegion)
        val regionTw = findViewById<View>(R.id.region)
        val editRegion = findViewById<EditText>(R.id.editRegion)

        if (spinerRegion != null){
            // A list of one entry or none hides the spinner and its label, though the adapter is
            // still set below.
            if(newRegions.size > 1){
                spinerRegion.visibility = View.VISIBLE
                regionTw.visibility = View.VISIBLE
            }
            else{
                spinerRegion.visibility = View.GONE
                regionTw.visibility = View.GONE
            }
            if (fromFindUser == 1)
                if(loggedUser.status == "Admin" || loggedUser.status == "Distributor"){
                    spinerRegion.isEnabled = true
                    editRegion.isEnabled = true
                }
            spinerRegion.adapter = adapterRegion
            // The stored region may hold several names joined by DELIMITER_REGION; only the first
            // is selected, while editRegion is seeded with the whole stored value plus a trailing
            // delimiter.
            spinerRegion.setSelection(
                adapterRegion.getPosition(
                    currentRegion.split(
                        MeasurementUploadPGSql.DELIMITER_REGION
                    )[0]
                )
            )
            editRegion.setText("$currentRegion${MeasurementUploadPGSql.DELIMITER_REGION}")

            spinerRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, p: Int, id: Long) {
                    editRegion.visibility = View.GONE
                    // A null selection or the SELECT_REGION placeholder clears the region text.
                    if(spinerRegion.selectedItem == null || spinerRegion.selectedItem == MeasurementUploadPGSql.SELECT_REGION)
                        editRegion.setText("")
                    else if(loggedUser?.status == "Admin" || loggedUser?.status == "Distributor"){
                        // When the edited user's status is Admin or Distributor, regions
                        // accumulate: with delimiter D, "NorthD" plus a selected South becomes
                        // "NorthDSouthD", and a region already listed is not added twice. Any
                        // other status keeps a single region.
                        val roles = listOf("Admin", "Distributor")
                        if(roles.contains(findViewById<Spinner>(R.id.spinerStatus).selectedItem)){
                            editRegion.visibility = View.VISIBLE
                            if (!editRegion.text.split(MeasurementUploadPGSql.DELIMITER_REGION).contains(spinerRegion.selectedItem.toString())){
                                editRegion.setText("${editRegion.text}${spinerRegion.selectedItem}${MeasurementUploadPGSql.DELIMITER_REGION}")
                            }
                        }
                        else{
                            editRegion.setText(spinerRegion.selectedItem.toString() + MeasurementUploadPGSql.DELIMITER_REGION)
                        }
                    }
                    else
                        editRegion.setText(spinerRegion.selectedItem.toString() + MeasurementUploadPGSql.DELIMITER_REGION)
                    // Disables edit region
                    if(loggedUser?.status == "Distributor" && fromFindUser == 0)
                        if(loggedUser?.region != ""){
                            spinerRegion.isEnabled = false
                            editRegion.isEnabled = false
                        }

                }
                override fun onNothingSelected(parent: AdapterView<*>?){}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The settings item stays hidden until a long press on the phone label reveals it.
        menuSetting = menu.findItem(R.id.action_settings)
        menuSetting.setVisible(false)
        return true
    }

    private fun newLoggedUser(measurementUploadPGSql : MeasurementUploadPGSql){
        // A long press on the phone label shows the all-users spinner (Admin only) and the
        // settings menu item, and sets baseSettingVisible.
        findViewById<View>(R.id.phone).setOnLongClickListener { _ ->
            if (loggedUser?.status == "Admin") findViewById<View>(R.id.spinerAllUsers).visibility = View.VISIBLE
            baseSettingVisible = true
            menuSetting.setVisible(true)
            true
        }
        if (loggedUser?.status != "Admin") return
        val spinerAllUsers = findViewById<Spinner>(R.id.spinerAllUsers)
        if(MainActivity.listCarUsers != null) {
            val items = MainActivity.listCarUsers!!.filter { item ->
                var contain = true
                if(MainActivity.findByFields != null && MainActivity.findByFields!!.user_mail != ""){
                    contain = item.split("/")[3].uppercase(Locale.getDefault())
                        .contains(MainActivity.findByFields!!.user_mail.uppercase(Locale.getDefault()))
                }
                contain
            }
            val adapterUsers =
                ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, items
                )
            adapterUsers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinerAllUsers.adapter = adapterUsers
            // The spinner's own first selection is taken before the listener, so only a user's choice switches the device.
            spinerAllUsers.setSelection(0, false)
            spinerAllUsers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, p: Int, id: Long) {
                    val pgUser =
                        measurementUploadPGSql.getPGUser(spinerAllUsers.selectedItem.toString().split("/")[3])
                    // Choosing a user switches Start.android_id to that user's device id (null if
                    // no record is found), resets both selections to -1 and disables the save
                    // button.
                    Start.android_id = pgUser?.android_id
                    MainActivity.userSelected = -1
                    MainActivity.carSelected = -1
                    findViewById<View>(R.id.resultsBtn).isEnabled = false
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    companion object {
        /**
         * Returns true only when the field is filled. An empty EditText shows the generic
         * please_entry message, and messageRid is used only for spinners. An unknown class name
         * returns false.
         */
        internal fun isEmptyField(
            act: MainActivity, fieldRId: Int,
            fielsClassName: String, messageRid: Int
        ): Boolean {
            when (fielsClassName) {
                "EditText" -> {
                    val editText = act.findViewById<EditText>(fieldRId)
                    if (editText.text.isEmpty()) {
                        act.myMessageBox(act.getString(R.string.please_entry))
                    } else return true
                }
                "Spinner" -> {
                    val spinner = act.findViewById<Spinner>(fieldRId)
                    // A spinner counts as empty when its selected text contains "Select", so
                    // placeholder entries must include that word; a null selection turns into
                    // "null" and passes.
                    if (spinner.selectedItem.toString().contains("Select")) {
                        act.myMessageBox(act.getString(R.string.please_select)
                                + " " + act.getString(messageRid))
                    } else return true
                }
            }
            return false
        }
        /**
         * Skips entries whose field 0 is "V", takes the trimmed field 2, and appends
         * SELECT_COMPANY. Duplicates are then removed ignoring case, keeping the first spelling,
         * so "Acme" and "ACME " give "Acme". A null listCarUsers gives an empty list with no
         * placeholder.
         */
        fun getCompanyLoggedUser(): List<String> {
            if(listCarUsers == null) return listOf()
            return (listCarUsers!!.filter { it.split("/")[0] != "V" }
                .map { it.split("/")[2].trim() } + MeasurementUploadPGSql.SELECT_COMPANY).distinctBy { it.uppercase(Locale.getDefault()) }
        }

        private class EditMailTextWatcher(private val editMail : EditText) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!editMail.text.contains(".") ||
                    !editMail.text.contains("@") ||
                    editMail.text.contains(",") ||
                    editMail.text.contains(" ") ||
                    editMail.text.contains("+")
                )
                { editMail.error = "Email non valid" }
                else editMail.error = null
            }
        }
        fun textWatcher(editMail: EditText): TextWatcher {
            return EditMailTextWatcher(editMail)
        }
    }
}
