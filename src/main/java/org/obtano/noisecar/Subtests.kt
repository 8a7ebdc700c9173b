/*
 * Drives the subtest picker shared by the measurement, results and compare screens. The invoke
 * operator binds the two arrow buttons, stores the activity and loads the test types allowed for
 * the logged user. create_test_points must run next: it fills the spinner with numbered test
 * points, may insert a parent record, and installs the selection listener. next, isStar and
 * loadSubtestsIds rely on the spinner it sets. The listener, the arrows and getTestName all share
 * sub_test, test_selected and parent_record_id.
 */
package org.obtano.noisecar

import android.os.AsyncTask
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Results

class Subtests
{
    private lateinit var fromActivity: MainActivity
    private lateinit var measurementManager: MeasurementManager

    var maximalMeasurementTime: Int = 0
        private set

    var measurementCount: Int = 0
    private var parent_record_id = 0
    private var test_selected: String = ""
    private lateinit var test_points: Array<String>
    lateinit var test_types: Array<String>
    private lateinit var spinner_test_points: Spinner
    var sub_test = ""

    var measurementCounts: List<Int> = ArrayList<Int>()
    var subtestsIds: List<Int> = ArrayList<Int>()
    var subtestsIdsForCompare: List<Int> = ArrayList<Int>()

    // Returns this so a fresh instance can be set up in one call. fromActivity is assigned before
    // getTestTypes because that method reads its resources.
    operator fun invoke(activity: MainActivity, test_selected: String): Subtests {
        val myImageView = activity.findViewById<View>(R.id.buttom_left)
        myImageView.setOnClickListener(imageListener)
        val myImageView2 = activity.findViewById<View>(R.id.buttom_right)
        myImageView2.setOnClickListener(imageListener)
        fromActivity = activity
        measurementManager = MeasurementManager(fromActivity.baseContext)
        this.test_selected = test_selected
        this.test_types = getTestTypes()
        return this
    }


    // Filters the test_types resource by the logged user. A Dealer loses the last entry. A Client
    // or an empty status keeps only the first entry, as does a user whose company equals
    // SELECT_COMPANY. With entries A,B,C,D, a Dealer gets A,B,C. The first entry is the type that
    // create_test_points treats as having no subtests.
    fun getTestTypes(): Array<String> {

        var res = fromActivity.resources.getStringArray(R.array.test_types).toList()

        if(MainActivity.loggedUser?.status == "Dealer")
            res = res.dropLast(1)
        else if(MainActivity.loggedUser?.status == "Client" || MainActivity.loggedUser?.status == "")
            res = res.subList(0,1)
        else if (MainActivity.loggedUser?.company == MeasurementUploadPGSql.SELECT_COMPANY)
            res = res.subList(0,1)

        return res.toTypedArray()
    }

    private fun  getTestTime(test_selected:String): Int {
        // A name that contains a key, regardless of case, gets its time, as the test points are
        // chosen by contains; any other name gets 600.
        val name = test_selected.toUpperCase()
        // The branches are checked in order, so a name holding both "ENGINE" and "DRIVE" gets the
        // engine time of 3.
        return when {
            name.contains("ENGINE") -> DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_ENGINE
            name.contains("TRAFFIC") -> DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_TRAFFIC
            name.contains("VRD") -> DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_VRD
            name.contains("DRIVE") -> DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_DRIVE
            name.contains("REDNOISE") -> DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_REDNOISE
            name.contains("RTA") -> 600

            else -> 600
        }
    }

    /**
     * Numbers the test points to keep (all of them for "Full" tests, otherwise only those marked with "*")
     */
    private fun minTest(test_points : Array<String>, test_selected: String): Array<String> {
        // Builds one ';'-joined string and splits it at the end. For non-Full points
        // ["Idle*","Rev","Load*"] it yields ["  1.Idle","  2.Load"]: %3d pads the number to width
        // three, and only kept points advance j.
        var str = ""
        var j = 1
        for (i in test_points) {
            if (((test_selected.contains("Full") || i.contains("*")) && i !== "")) {
                str += String.format("%3d.", j) + i.replace(
                    "*",
                    ""
                ) + ";"
                j++
            }
        }
        return str.substring(0, str.length - 1).split(";").toTypedArray()
    }

    /**
     * Create measurements checkpoints
     */
    fun create_test_points(test_selected: String, maximalMeasurementTime: Int, newParent: Boolean): Int {
        this.maximalMeasurementTime = maximalMeasurementTime
        measurementCount = 1
        this.test_selected = test_selected
        // The second if is the whole body of the first. The print and settings menu items are
        // therefore updated only for a logged-in non-Client user on a MeasurementActivity whose
        // menu exists.
        if(MainActivity.loggedUser != null && MainActivity.loggedUser?.status != "Client")
        if (fromActivity is MeasurementActivity && (fromActivity as MeasurementActivity).rightMenu != null) {
            (fromActivity as MeasurementActivity).rightMenu.findItem(R.id.action_print).setVisible(
                this.test_selected.contains(test_types[0]))
            (fromActivity as MeasurementActivity).rightMenu.findItem(R.id.action_settings).setVisible(
                this.test_selected.contains(test_types[0])
            )
        }

    // Tests of the first type have no subtests. The panel is hidden, sub_test is cleared so
    // getTestName gives the bare name, and 0 is returned without touching the database.
    if (this.test_selected.contains(test_types[0])) {
    fromActivity.findViewById<View>(R.id.test_subtests).visibility = View.GONE
    sub_test = ""
    return 0
    } else {
    fromActivity.findViewById<View>(R.id.test_subtests).visibility = View.VISIBLE
        // This placeholder remains only when the name matches none of the keys below.
        test_points =  arrayOf("")
    }

    // If new parent - insert parent into db record with parent_id = 0
    if(newParent) {
    // The new record's id becomes parent_record_id, which isStar and getTestName lookups use
    // afterwards. Without newParent the previous id is kept and returned.
    parent_record_id = measurementManager.addRecord()
    // append data of mic and user
    val microphoneName: String = (fromActivity as MeasurementActivity).microphoneName
    val db_gain: Float = (fromActivity as MeasurementActivity).measurementService.getdBGain()
    val userName = if ((fromActivity as MeasurementActivity).users.selectedItem != null)
        (fromActivity as MeasurementActivity).users.selectedItem.toString().split("/")[3] else ""
    val userAuto = if ((fromActivity as MeasurementActivity).userCars.selectedItem != null)
        (fromActivity as MeasurementActivity).userCars.selectedItem.toString() else ""
    measurementManager.updateRecordParentId(parent_record_id, 0, this.test_selected, microphoneName, db_gain, userName, userAuto)
    }
    // Create test points
    if(this.test_selected.contains("Engine"))
            test_points = fromActivity.resources.getStringArray(R.array.test_points_Engine)
    if(this.test_selected.contains("Traffic"))
            test_points = fromActivity.resources.getStringArray(R.array.test_points_Traffic)
    if(this.test_selected.contains("VRD")) {
                test_points = fromActivity.resources.getStringArray(R.array.test_points_VRD)
                // One count per point that minTest keeps, in the spinner's order.
                measurementCounts = ArrayList()
                test_points.filter { this.test_selected.contains("Full") || it.contains("*") }.forEach {
                    // The last character left after removing '#' is read as the point's count. For
                    // "Idle.*#3" that gives 3. The filter is the same as in minTest, so index i
                    // here matches spinner position i.
                    measurementCounts += it.replace("#","").substring(it.replace("#","").length - 1).toInt()
                }
                // Strips the '#' and the count digit, then turns ".*" into "*". "Idle.*#3" becomes
                // "Idle*", which minTest keeps as a starred point.
                test_points = test_points.map { it.replace("#","").dropLast(1).replace(".*","*") }.toTypedArray()
            }
    if(this.test_selected.contains("RedNoise"))
                test_points = fromActivity.resources.getStringArray(R.array.test_points_RedNoise)

    if(this.test_points.size > 0)
            test_points = minTest(test_points,this.test_selected)
        // The time is chosen from the name alone through getTestTime.
        this.maximalMeasurementTime = getTestTime(this.test_selected)

        spinner_test_points = fromActivity.findViewById(R.id.test_points)

    // Application of the Array to the Spinner
    val spinnerArrayAdapter = ArrayAdapter(fromActivity,android.R.layout.simple_spinner_item, this.test_points)
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spinner_test_points.setAdapter(spinnerArrayAdapter)
    spinner_test_points.setOnItemSelectedListener(object :
    AdapterView.OnItemSelectedListener {
    // event on item selection switching
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) { // Setting the currently selected subtest in an object
        // The spinner text, including minTest's numbering, becomes the second part of getTestName.
        sub_test = spinner_test_points.getSelectedItem().toString()
        isStar()
        if (fromActivity  is MeasurementActivity)
            // A new rectangle is drawn only for RedNoise tests once the spectrogram view list is
            // non-empty.
            if ( SpectrogramSave.myView.size > 0 && test_selected.contains("RedNoise")) {
                (fromActivity as MeasurementActivity).spectrogramSave.let {
                    (fromActivity as MeasurementActivity).spectrogramSave.createRectangle(
                        null
                    )
                }
            }
        if(test_selected.contains("VRD")) {
            measurementCount = measurementCounts[position]
        }
        if (fromActivity is Results){
            (fromActivity as Results).record = measurementManager.getRecord(subtestsIds[position])
            AsyncTask.execute((fromActivity as Results).LoadMeasurements())
        }
        if (fromActivity is Compare){
            (fromActivity as Compare).record = measurementManager.getRecord(subtestsIds[position])
            (fromActivity as Compare).record_for_compare = measurementManager.getRecord(subtestsIdsForCompare[position])
            (fromActivity as Compare).setInfo()
            AsyncTask.execute(Compare.LoadMeasurements(fromActivity as Compare))
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {}
    })
    return parent_record_id
    }

    // Shows the star only when a record for the current subtest name exists under
    // parent_record_id, that is, when getRecordId returns more than 0.
    fun isStar(){
        val  test_name  = getTestName()

        val record_id = measurementManager.getRecordId(parent_record_id,test_name)

        val im_star = fromActivity.findViewById<View>(R.id.image_star)

        im_star.visibility = if (record_id > 0)
            View.VISIBLE else View.INVISIBLE
    }
    /**
     * Calculate subtests Ids for record
     *
     */
    fun loadSubtestsIds(parent_record_id: Int): List<Int>{
        // The parameter shadows the field, so lookups use the given parent. Each item is assigned
        // to sub_test, so sub_test is left on the last spinner item when the loop ends. The result
        // has one id per position; 0 marks a subtest without a record, which next skips.
        var  IdsList = listOf<Int>()
        // Select each subtest in turn to build its test name
        for (i in 0 until spinner_test_points.count)  {
            sub_test = spinner_test_points.getItemAtPosition(i).toString()
            IdsList +=  measurementManager.getRecordId(parent_record_id,getTestName())
        }
        return IdsList
    }

    fun getTestName(): String {
        // Joins the test and subtest names, giving for example "VRD Full /   1.Idle". An empty
        // sub_test yields just the test name.
        return test_selected + if(sub_test !== "") " / $sub_test" else ""
    }

    /** Moves the subtest selection one step back (left button) or forward (other button).
     * When check is set, subtests without a stored record are skipped.
     **/
    fun next(v: View, check: Boolean){
        val myImageView = fromActivity.findViewById<View>(R.id.buttom_left) as ImageView
        // Only the left button steps back. Any other view steps forward.
        val x: Int = if (v == myImageView) {-1} else {1}

        // Moves only when the step stays inside the list. At either end nothing moves, and only
        // the star is refreshed.
        if((spinner_test_points.selectedItemPosition + x) != spinner_test_points.count)  {
            if(!(spinner_test_points.selectedItemPosition == 0 &&  x == -1))  {
                this.spinner_test_points.setSelection(this.spinner_test_points.selectedItemPosition + x)

                if(check && x != 0)
                    // With skipping on, a position whose id is 0 is passed over. In compare mode
                    // both lists must hold 0 there. The recursion continues until it reaches a
                    // stored subtest or an end of the list.
                    if((this.subtestsIds.count() > 0 && this.subtestsIdsForCompare.count() == 0 && this.subtestsIds[this.spinner_test_points.selectedItemPosition] == 0) ||
                        (this.subtestsIds.count() > 0 && this.subtestsIdsForCompare.count() > 0 && this.subtestsIds[this.spinner_test_points.selectedItemPosition] == 0
                                && this.subtestsIdsForCompare[this.spinner_test_points.selectedItemPosition] == 0)) {
                        next(v,true)
                    }

                // No isStar call is needed here, because the selection listener refreshes the star
                // when the item changes.
                return
            }

        }

        isStar()
    }

    private val imageListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Arrow clicks are ignored on the measurement screen while the pause button is
            // enabled.
            if (fromActivity is MeasurementActivity && fromActivity.findViewById<View>(R.id.pauseBtn).isEnabled)
                return
            // Empty subtests are skipped only when browsing stored results or comparisons.
            next(view, fromActivity is Results || fromActivity is Compare)
        }
    }

    // getTestTime reads these times. RTA and unmatched names use 600 directly.
    companion object {
        /** Values for Default time taken to measure a checkpoint. */
        private const val DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_ENGINE = 3
        private const val DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_TRAFFIC = 3
        private const val DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_VRD = 4
        private const val DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_REDNOISE = 600
        private const val DEFAULT_MAXIMAL_MEASURE_TIME_SETTING_DRIVE = 300
    }

    // Gives read access to the name last passed to invoke or create_test_points.
    fun testSelected(): String {
        return test_selected
    }
}
