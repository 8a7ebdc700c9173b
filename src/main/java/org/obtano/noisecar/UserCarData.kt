/*
 * Edits the car records of the user named by current_user_mail. The plate spinner lists that
 * user's cars, which getPlates loads through MeasurementUploadPGSql, and picking a car fills the
 * brand, model, body type, year, plate and country inputs. Each brand change rebuilds the model
 * list from modelsBrand through updateModelsSpiner, and selectedCarModel carries the model
 * position across that rebuild. The enabled state of newBtn is the mode flag: disabled means a new
 * car is being entered, so saving inserts; enabled means saving updates the selected plate. Each
 * save or delete reloads the list through getPlates, which also refreshes the shared listCarPlates
 * cache.
 */
package org.obtano.noisecar

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.obtano.noisecapture.MainActivity

class UserCarData : MainActivity() {

    /**
     * Rebuilt on every brand change by updateModelsSpiner; the plate listener reads it to find a
     * stored model's position.
     */
    internal lateinit var adapterModel: ArrayAdapter<String>
    /**
     * Null until the first getPlates. Its backing list is carPlates, so clearing this adapter also
     * empties carPlates before a reload.
     */
    internal var adapterCarPlates: ArrayAdapter<String>? = null
    internal lateinit var spinerCarPlates: Spinner
    /**
     * Model position that the brand listener reapplies after rebuilding the model list; 0 selects
     * the first sorted entry.
     */
    private var selectedCarModel: Int = 0
    internal lateinit var measurementUploadPGSql: MeasurementUploadPGSql

    internal var carPlates: MutableList<String> = ArrayList()
    /**
     * Cars of current_user_mail as getPlates last loaded them, before the search filter is
     * applied; the button listeners and selectedUserCar read it.
     */
    internal lateinit var userCars: List<MeasurementUploadPGSql.UserCar>
    /**
     * Position in the plate spinner, not in userCars; selectedUserCar maps it to a car by its
     * plate.
     */
    private var selectedUserCar: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_car_data)

        initDrawer()

        title = String.format(getString(R.string.title_user_cars), current_user_mail)
        val context = this

        val adapterCountry = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, countrys)
        adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val country = findViewById<Spinner>(R.id.spinerCountry)
        country.adapter = adapterCountry
        // Preselect the remembered country only when no user is logged in or the logged user is
        // viewing their own data.
        if (currentCountry.length > 0 && (loggedUser == null || loggedUser?.user_mail == current_user_mail)) {
            country.setSelection(adapterCountry.getPosition(currentCountry))
        }

        val adapterBrand = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, brands)
        adapterBrand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val brand = findViewById<Spinner>(R.id.spinnerBrand)
        brand.adapter = adapterBrand
        brand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Every brand pick, including one made by code, replaces the model adapter. The
                // model selection must then be restored from selectedCarModel, but only when that
                // position still fits the new list.
                updateModelsSpiner(modelsBrand, brand)
                if (findViewById<Spinner>(R.id.spinnerModel).adapter.count > selectedCarModel) {
                    findViewById<Spinner>(R.id.spinnerModel).setSelection(selectedCarModel)
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }

        val adapterBodyType = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, bodyTypes)
        adapterBodyType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val bodyType = findViewById<Spinner>(R.id.spinnerBodyType)
        bodyType.adapter = adapterBodyType

        val yearList = ArrayList<String>()
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        val currentDate = sdf.format(Date()).toInt()
        // The placeholder sits at position 0, followed by one entry per year from 1990 to the
        // current year; in year N the list holds N - 1990 + 2 entries.
        yearList.add(".Select Year")
        for (i in 1990..currentDate) {
            yearList.add(String.format("%d", i))
        }
        val adapterManufYear = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, yearList)
        adapterManufYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val manufYear = findViewById<Spinner>(R.id.spinnerManufYear)
        manufYear.adapter = adapterManufYear

        measurementUploadPGSql = MeasurementUploadPGSql(this, remoteConfig)
        spinerCarPlates = findViewById(R.id.spinerUserCarPlates)
        // Must run after measurementUploadPGSql and spinerCarPlates are set, since it uses both.
        // It also sets userCars, which the listeners below and the empty check at the end read.
        getPlates()

        if(spinerCarPlates.adapter == null) return
        // Restore the car chosen on an earlier visit when the reloaded list is long enough to hold
        // that position.
        if (spinerCarPlates.adapter.count > carSelected)
            spinerCarPlates.setSelection(carSelected)
        spinerCarPlates.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedUserCar = position
                val story = selectedUserCar(selectedUserCar)
                if (story != null) {
                    findViewById<Spinner>(R.id.spinnerBrand).setSelection(adapterBrand.getPosition(story.car_brand))
                    // The brand setSelection above only queues the brand listener, so the model
                    // list is rebuilt here at once; otherwise getPosition would search the
                    // previous brand's models. Storing the chosen model in selectedCarModel lets
                    // the later brand callback, which rebuilds the list again, select the same
                    // model again. An ArrayAdapter's item id equals its position.
                    updateModelsSpiner(modelsBrand, brand)
                    findViewById<Spinner>(R.id.spinnerModel).setSelection(adapterModel.getPosition(story.car_model))
                    selectedCarModel = findViewById<Spinner>(R.id.spinnerModel).selectedItemId.toInt()
                    findViewById<Spinner>(R.id.spinnerBodyType).setSelection(adapterBodyType.getPosition(story.car_type))
                    findViewById<Spinner>(R.id.spinnerManufYear).setSelection(adapterManufYear.getPosition(String.format("%d", story.car_manuf_year)))
                    findViewById<EditText>(R.id.editPlate).setText(story.car_plate)
                    findViewById<Spinner>(R.id.spinerCountry).setSelection(adapterCountry.getPosition(story.country))
                    findViewById<View>(R.id.resultsBtn).isEnabled = true
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {

            }
        }

        val resultsBtn = findViewById<Button>(R.id.resultsBtn)
        val newBtn = findViewById<View>(R.id.newBtn)
        // button new car
        newBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Disabling newBtn at the end marks new-car mode, which the save button checks to
                // insert rather than update. The plate spinner is hidden so that no stored car can
                // be picked in the meantime.
                resultsBtn.text = getString(R.string.write)
                findViewById<Spinner>(R.id.spinerUserCarPlates).visibility = View.INVISIBLE
                findViewById<Spinner>(R.id.spinnerBrand).setSelection(0)
                findViewById<Spinner>(R.id.spinnerBodyType).setSelection(0)
                findViewById<Spinner>(R.id.spinnerManufYear).setSelection(0)
                findViewById<EditText>(R.id.editPlate).setText("")
                if (currentCountry.length > 0) {
                    country.setSelection(adapterCountry.getPosition(currentCountry))
                } else {
                    findViewById<Spinner>(R.id.spinerCountry).setSelection(0)
                }

                selectedCarModel = 0
                newBtn.isEnabled = false
            }
        })
        // button delete car
        val deleteBtn = findViewById<View>(R.id.deleteBtn)
        deleteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The selected car's plate is sent with DELETE, or an empty plate when
                // selectedUserCar is past the end of userCars. The button stays disabled until a
                // save enables it again.
                deleteBtn.isEnabled = false

                measurementUploadPGSql.insertPGUserCarData(MeasurementUploadPGSql.DELETE, if (userCars.size > 0 && userCars.size > selectedUserCar) selectedUserCar(selectedUserCar)!!.car_plate else "")
                getPlates()
            }
        })
        // button results/save car
        resultsBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<Spinner>(R.id.spinerUserCarPlates).visibility = View.VISIBLE
                resultsBtn.text = getString(R.string.update)
                // Each check runs only while the previous one returned true, so the first rejected
                // field ends the chain and the save is skipped.
                var valid = UserData.isEmptyField(this@UserCarData, R.id.spinnerBrand, "Spinner", R.string.car_brand)
                if (valid) valid = UserData.isEmptyField(this@UserCarData, R.id.spinnerModel, "Spinner", R.string.car_model)
                if (valid) valid = UserData.isEmptyField(this@UserCarData, R.id.spinerCountry, "Spinner", R.string.country)
                if (valid) valid = UserData.isEmptyField(this@UserCarData, R.id.spinnerBodyType, "Spinner", R.string.car_type)
                if (valid) valid = UserData.isEmptyField(this@UserCarData, R.id.spinnerManufYear, "Spinner", R.string.car_manufacture_year)
                if (valid) valid = UserData.isEmptyField(this@UserCarData, R.id.editPlate, "EditText", R.string.car_plate)
                if (!valid) return

                // An enabled newBtn means an existing car is being edited, so the UPDATE is keyed
                // by the selected plate. A disabled newBtn means the form came from the new-car
                // button, so a NEW row is written.
                if (findViewById<View>(R.id.newBtn).isEnabled()) {
                    measurementUploadPGSql.insertPGUserCarData(MeasurementUploadPGSql.UPDATE, if (userCars.size > 0 && userCars.size > selectedUserCar) selectedUserCar(selectedUserCar)!!.car_plate else "")
                } else {
                    measurementUploadPGSql.insertPGUserCarData(MeasurementUploadPGSql.NEW, "")
                }
                getPlates()
                newBtn.isEnabled = true
                deleteBtn.isEnabled = true
                // Remember the saved plate and its position in the reloaded spinner, then store
                // both through GetLogin().saveState().
                current_user_car = findViewById<EditText>(R.id.editPlate).getText().toString()
                val adapter = spinerCarPlates.adapter as ArrayAdapter<String>
                carSelected = adapter.getPosition(current_user_car)
                spinerCarPlates.setSelection(carSelected)

                GetLogin().saveState()
            }
        })

        // Check if the user car list is empty and disabled the buttos OnCreate
        if (userCars.size == 0) {
            // With no cars there is nothing to edit or delete. The disabled newBtn also makes the
            // save button treat the form as a new car.
            newBtn.isEnabled = false
            deleteBtn.isEnabled = false
        }
        if (!loggedUser?.user_mail.equals(current_user_mail)) {
            // When viewing another user's cars, every input becomes read-only and linearLayout is
            // hidden.
            findViewById<View>(R.id.spinnerBrand).isEnabled = false
            findViewById<View>(R.id.spinnerModel).isEnabled = false
            findViewById<View>(R.id.spinnerBodyType).isEnabled = false
            findViewById<View>(R.id.spinnerManufYear).isEnabled = false
            findViewById<View>(R.id.spinerCountry).isEnabled = false
            findViewById<View>(R.id.editPlate).isEnabled = false
            findViewById<View>(R.id.linearLayout).visibility = View.GONE
        }
    }

    /**
     * Finds the car whose plate equals the plate spinner entry at position. Returns the first
     * match, or null when none matches; position must lie within the spinner's adapter.
     */
    private fun selectedUserCar(position: Int): MeasurementUploadPGSql.UserCar? {
        var selectUserCar: MeasurementUploadPGSql.UserCar? = null
        for (story in userCars) {
            if (story.car_plate == spinerCarPlates.adapter.getItem(position)) {
                selectUserCar = story
                break
            }
        }
        return selectUserCar
    }

    private fun updateModelsSpiner(models: List<String>, brand: Spinner) {
        val modelsofState = ArrayList<String>()
        modelsofState.add(".Select model")
        modelsofState.add(".n-a")
        // With no brand selected, the ".n-a" key is looked up; a key missing from brandToCode
        // yields the text "null" as the code.
        val just = brand.selectedItem ?: ".n-a"
        val code = brandToCode[just].toString()
        for (line in models) {
            // While the brand is the prompt entry, no model is added and entry 0 becomes the
            // select-brand-first message. Otherwise a line is taken when the code appears anywhere
            // in it, and its second semicolon-separated field, trimmed, is the model. Each model
            // is added once, so two lines both yielding "A" add "A" a single time.
            if (code.contains("Select Brend")) {
                modelsofState[0] = getString(R.string.select_brand_first)
            } else {
                if (line.contains(code)) {
                    val model = line.split(";")[1].trim()
                    if (!modelsofState.contains(model)) {
                        modelsofState.add(model)
                    }
                }
            }
        }
        // Natural string order keeps the dot-prefixed placeholders ahead of names that start with
        // letters or digits, because '.' sorts before them.
        adapterModel = ArrayAdapter(this, android.R.layout.simple_spinner_item, modelsofState.sortedWith(compareBy { it }))
        adapterModel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinerModels = findViewById<Spinner>(R.id.spinnerModel)
        spinerModels.adapter = adapterModel
    }

    private fun getPlates() {
        // An empty list is a user without cars; only a failed load falls back to the cached list.
        userCars = try {
            // The mail is wrapped in single quotes before it is passed on.
            measurementUploadPGSql.getPGUserCars("'$current_user_mail'")
        } catch (e: SQLException) {
            // On a database error, show a notice and fall back to this user's cars from the cached
            // listCarPlates.
            Toast.makeText(applicationContext, getString(R.string.not_load_data), Toast.LENGTH_LONG).show()
            listCarPlates.filter { t -> t.user_mail == current_user_mail }
        }
        // Clearing the old adapter empties carPlates, its backing list, so a reload does not
        // append duplicates.
        adapterCarPlates?.clear()
        for (story in userCars) {
            // Verify if the car exist in the search text
            if (findByFields == null || (findByFields != null && findByFields!!.car_plate == "" && findByFields!!.brand == "")) {
                carPlates.add(story.car_plate)
            } else if (findByFields != null && (findByFields!!.car_plate != "" || findByFields!!.brand != "")) {
                // Both filters are case-insensitive substring matches and must both hold, and an
                // empty filter field matches every car. For example, plate filter "" with brand
                // filter "ab" keeps only cars whose brand contains "AB".
                if (story.car_plate.uppercase(Locale.getDefault()).contains(findByFields!!.car_plate.uppercase(Locale.getDefault()))) {
                    if (story.car_brand.uppercase(Locale.getDefault()).contains(findByFields!!.brand.uppercase(Locale.getDefault())))
                        carPlates.add(story.car_plate)
                }
            }
        }
        carPlates.sort()
        adapterCarPlates = ArrayAdapter(this, android.R.layout.simple_spinner_item, carPlates)
        adapterCarPlates!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinerCarPlates.adapter = adapterCarPlates
        // Update car logged list (a user who deleted the last car keeps none)
        listCarPlates = listCarPlates.filter { t -> t.user_mail != current_user_mail }.toMutableList()
        listCarPlates.addAll(userCars)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        val item = menu.findItem(R.id.action_settings)
        // The settings item of the shared menu is hidden here; returning true shows the menu.
        item.isVisible = false
        return true
    }
}
