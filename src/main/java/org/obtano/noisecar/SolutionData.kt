/*
 * Lists the repair solutions that can be picked for the user's car and opens an HTML report for
 * the ones the user selects. On creation the activity builds InformationHistoryAdapter, whose init
 * resolves the current car from its plate and loads the solution list. Solutions already saved for
 * that plate today are marked "+". HistoryMultiChoiceListener drives a modal multi-select on the
 * ListView and passes the selection, the earlier solutions, the car and the spinner's car type to
 * ViewHtmlPage. Choosing a car type in the spinner after the first selection event drops the
 * current car and reloads the list for NO_CAR.
 */
package org.obtano.noisecar

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import java.util.Calendar

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.Storage
import org.obtano.noisecapture.ViewHtmlPage
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SolutionData : MainActivity() {
    /**
     * Starts as an empty car and is replaced in the adapter's init, which runs before the spinner
     * reads car_type in onCreate.
     */
    var car = MeasurementUploadPGSql.UserCar(null)

    private lateinit var carCalcType:Spinner

    private lateinit var multiChoiceListener: SolutionData.HistoryMultiChoiceListener
    private lateinit var measurementUploadPGSql: org.obtano.noisecar.MeasurementUploadPGSql

    /**
     * False until the spinner has delivered one selection, so that first event keeps the car that
     * was loaded; every later non-zero selection clears it.
     */
    var newCar=false

    /**
     * Handles the list's modal selection; it reads the adapter and ListView through the outer
     * activity, so both must be set in onCreate before any long-press.
     */
    private class HistoryMultiChoiceListener(internal var history: org.obtano.noisecar.SolutionData): AbsListView.MultiChoiceModeListener {

        private var selectedRecordIds: MutableList<Int> = ArrayList()
        private lateinit var  menuCompare :Menu

        /**
         * Rebuilds the selected-id list from the ListView's checked positions on every change
         * instead of tracking each change.
         */
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            val ret=history.historyListAdapter.getItem(position) as CarSolution

            // Rows marked "+" were saved earlier and take no part in the selection.
            if(ret.solutionChoose!="+"){
                val checkedCount = history.infohistory.checkedItemCount
                val checkedItemPositions = history.infohistory.checkedItemPositions

                this.selectedRecordIds = ArrayList()
                for (i in checkedItemPositions.size() - 1 downTo 0) {
                    if (checkedItemPositions.valueAt(i)) {
                        selectedRecordIds.add(history.historyListAdapter.getItemId(checkedItemPositions.keyAt(i)).toInt())
                    }
                }
                // Both menu items are hidden first, and item 1 is shown again only while at least
                // one row is checked.
                var item= menuCompare.getItem(0)
                item.setVisible(false)
                item= menuCompare.getItem(1)
                item.setVisible(false)
                if(selectedRecordIds.isEmpty()){
                    return
                }
                if (selectedRecordIds.size >= 1) {
                    item =   menuCompare.getItem(1)
                    item.setVisible(true)
                }
                // For example, with three rows checked the bar reads "3 Selected".
                mode.title = "$checkedCount Selected"
                history.historyListAdapter.toggleSelection(position)
            }else if (checked) {
                // Solutions already made earlier cannot be selected; unchecking through the list
                // keeps its count, and the mode closes when nothing is left checked.
                history.infohistory.setItemChecked(position, false)
            }
        }

        /**
         * Collects the names of the checked rows from the highest position down; startHtmlPage
         * reverses them back into list order.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val checkedItemPositions = history.infohistory.checkedItemPositions
            val selectedSolutions = ArrayList<String>()
            for (i in checkedItemPositions.size() - 1 downTo 0) {
                if (checkedItemPositions.valueAt(i)) {
                    selectedSolutions.add(  (history.historyListAdapter.getItem( checkedItemPositions.keyAt(i)) as CarSolution).solutionName)
                }
            }
            val id = item.itemId
            if (id == R.id.report) {
                val selSolutStr="selectedSolutions="+selectedSolutions;
                println(selSolutStr)
                startHtmlPage(selectedSolutions)
                return true
            }

            return false
        }

        /**
         * Each value is passed to the report page as an Intent extra, under the keys defined in
         * the companion object.
         */
        private fun startHtmlPage(selectedSolutions: List<String>) {
            val intent = Intent(history, ViewHtmlPage::class.java)
            intent.putExtra("pagetosee", history.getString(R.string.url_report_solutions))
            // Checked positions 2 and 5 are collected as [name5, name2], and here they become
            // "name2;name5".
            intent.putExtra(SOLUTIONS_NAME, selectedSolutions.reversed().joinToString(";"))
            // Takes the "+" rows from the full list, not from the displayed one, so they all go to
            // the report.
            intent.putExtra(MADE_EARLIER, history.historyListAdapter.informationHistoryListAll.filter {  it.solutionChoose=="+"}.map{ it.solutionName }.joinToString(";"))

            intent.putExtra(USER_CAR, GetLogin.gson.toJson(history.car))

            // Sends the spinner's current text, which is one of the TYPE_CAR_FOR_CALC_SOLUTIONS
            // entries, because position 0 is always moved away from.
            intent.putExtra(CAR_TYPE, history.carCalcType.selectedItem.toString())
            history.startActivity(intent)
        }

        /**
         * Keeps the menu so that onItemCheckedStateChanged can show or hide its items by index.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.menu_compary_history_user, menu)
            menuCompare=menu

            return true
        }

        /**
         * Clears the adapter's own selection record when the action bar closes.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            // Here you can make any necessary updates to the activity when
            // the CAB is removed. By default, selected items are deselected/unchecked.
            history.historyListAdapter.removeSelection();
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return false
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_choose_solutions)
        subTitle = current_user_car
        measurementUploadPGSql =MeasurementUploadPGSql(this,remoteConfig)
        setContentView(R.layout.activity_solution_data)
        initDrawer()

        historyListAdapter = SolutionData.InformationHistoryAdapter(measurementUploadPGSql,this)
        multiChoiceListener=SolutionData.HistoryMultiChoiceListener(this)
        // Initializing the ListView.
        infohistory = findViewById(R.id.listiew_solutions)

        infohistory.setMultiChoiceModeListener(multiChoiceListener)

        // Setting adapter to the ListView.
        infohistory.adapter=historyListAdapter


        infohistory.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        infohistory.isLongClickable = true

        carCalcType = findViewById(R.id.car_calc_type)

        // Builds the spinner entries "Clear Solution", "MPV", "Sedan", "Compact"; position 0 is
        // the clear action.
        val adapter = ArrayAdapter(this, R.layout.my_spiner_item1_blue, ("Clear Solution," +  TYPE_CAR_FOR_CALC_SOLUTIONS).split(","))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        carCalcType.adapter = adapter
        // Maps the car's car_type through typeToCode and typeToSolType to a spinner label and
        // selects it.
        carCalcType.setSelection(adapter.getPosition(typeToSolType[typeToCode[car.car_type]]))


        carCalcType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // Picking "Clear Solution" with previous type Sedan (2) sets the selection back to
                // 2. That fires this listener again with position 2, and once newCar is set the
                // car is cleared and the NO_CAR list is loaded.
                when (position){
                    0 ->{
                        // "Clear Solution" is not a car type: go back to the previous choice
                        parent.setSelection(  if( carCalcTypePrevious==0) 1 else carCalcTypePrevious)
                    } else ->{
                    carCalcTypePrevious=position;

                    // Only after the first event: the list is reloaded for NO_CAR, the car is
                    // replaced by an empty one and the subtitle is blanked.
                    if(newCar) {
                        historyListAdapter.informationHistoryListAll = carSolutions(NO_CAR)
                        historyListAdapter.reload()
                        car = MeasurementUploadPGSql.UserCar(null)
                        subTitle = ""
                    }
                    newCar = true;
                }
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Switching to CHOICE_MODE_NONE ends any open action mode, and setting the adapter again
     * clears the checked rows. The modal mode is then restored for the next visit.
     */
    override fun onStop() {
        super.onStop()
        infohistory.choiceMode = ListView.CHOICE_MODE_NONE;
        infohistory.adapter = historyListAdapter;
        infohistory.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL;

    }
    internal lateinit var historyListAdapter: SolutionData.InformationHistoryAdapter
    private lateinit var infohistory: ListView

    /**
     * Asks the server for the tags saved for this plate on the current date, ignoring empty
     * strings. It then builds one row for each TAGS_INFO entry with id above 18.
     */
    private fun carSolutions(carPlate:String): List<CarSolution> {
        var c=Calendar.getInstance();
        var currDate=c.time;

        val tagList =measurementUploadPGSql.getSolutionTags(carPlate,currDate).filter { (it.isNotEmpty()) }
        val tarray = resources.getStringArray(R.array.tags)
        // The id indexes R.array.tags for the shown name, so the array must have an entry at every
        // such id.
        return Storage.TAGS_INFO.filter { it.id>18 }.map {
            // For example a tag named "sol_x" gets the code "X". A row is marked "+" when that
            // code is among the server tags.
            val solutionCode = it.name.toUpperCase().replace("SOL_","")
            CarSolution(
                tarray[it.id], solutionCode,
                if (tagList.contains(solutionCode)) "+" else ""
            )
        }

    }

    private fun getSolutionCount(record: String): String {
        return if (record.contains(MeasurementUploadPGSql.MARK_STATE)) {
            record.substring(record.indexOf(MeasurementUploadPGSql.MARK_STATE) + MeasurementUploadPGSql.MARK_STATE.length).trim()
        } else {
            " "
        }
    }

    /**
     * Holds only selected positions as true, because deselected keys are deleted rather than set
     * to false.
     */
    private val mSelectedItemsIds = SparseBooleanArray()

    /**
     * solutionChoose is "+" for a solution saved earlier and empty otherwise; the selection logic
     * and the row colour both test it.
     */
    data class CarSolution (val solutionName:String,val solutionCode:String,val solutionChoose:String)

    /**
     * Keeps the full list in informationHistoryListAll and the shown rows in
     * informationHistoryList; reload copies the first into the second.
     */
    class InformationHistoryAdapter(private val measurementUploadPGSql: MeasurementUploadPGSql,private val  activity:SolutionData) : BaseAdapter() {

        var informationHistoryList: List<CarSolution>  = listOf()

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var contentView = convertView

            // Reuses a recycled row when one is given and inflates the layout only when none is.
            if (contentView == null) {
                val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                contentView = inflater.inflate(R.layout.solution_data_item_layout, parent, false)
            }

            val solutionCode = contentView?.findViewById(R.id.solution_code) as TextView
            solutionCode.text =informationHistoryList[position].solutionCode
            (contentView.findViewById(R.id.solution_choose) as TextView).text =informationHistoryList[position].solutionChoose
            (contentView.findViewById(R.id.solution_name) as TextView).text =informationHistoryList[position].solutionName
            (contentView.findViewById(R.id.solution_name) as TextView).setTextColor(if (informationHistoryList[position].solutionChoose=="+") Color.parseColor("#0066ff")
                else solutionCode.textColors.defaultColor)

            return contentView
        }

        // The source list; callers change it and then call reload to show it.
        var informationHistoryListAll = listOf<CarSolution>()

        var constraint = ""

        // With no logged-in mail the list stays empty. Otherwise the part of current_user_car
        // before "/" is taken as the plate, or NO_CAR when there is no current car.
        init {

            informationHistoryListAll = if(current_user_mail!="") {
                MainActivity.connection = null
                (
                          if (  activity.current_user_car != "") {
                           val   carPlate = activity.current_user_car.split("/")[0]
                              // first() throws if no entry of listCarPlates has this plate, so the
                              // plate must be in that list.
                              activity.car =  listCarPlates.filter { (it.car_plate == carPlate) }.first()
                              carPlate
                          } else { activity.car=   MeasurementUploadPGSql.UserCar(null); NO_CAR })
                             .let { activity.carSolutions(it)}
            } else listOf()
           reload()
        }

        // Flips the stored state of one position; notifyDataSetChanged in selectView then redraws
        // the rows.
        fun toggleSelection(position: Int) {
            selectView(position, !activity.mSelectedItemsIds.get(position))

        }

         fun removeSelection() {
            activity.mSelectedItemsIds.clear()
            activity.historyListAdapter.notifyDataSetChanged()
        }

        fun selectView(position: Int, value: Boolean) {
            if (value)
                activity.mSelectedItemsIds.put(position, value)
            else
                activity.mSelectedItemsIds.delete(position)

            activity.historyListAdapter.notifyDataSetChanged()
        }

        // Implement some of the BaseAdapter methods
        override fun getCount() = informationHistoryList.size

        // Shows the whole list; there is no filtering between the two lists.
        fun reload() {

            informationHistoryList = informationHistoryListAll
            notifyDataSetChanged()
        }

        override fun getItem(position: Int) =  if (position > informationHistoryList.size) {
            0
        } else {
            informationHistoryList[position]
        }

        // Positions serve as ids, so the ids read by the selection listener are row indexes.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun getInformationHistory(i: Int): CarSolution {
            return informationHistoryList[i]
        }
    }


    /**
     * Last car-type position other than 0; when it is still 0, "Clear Solution" falls back to
     * position 1.
     */
    var  carCalcTypePrevious:Int=0



    /**
     * Uses the shared main menu but hides its settings item on this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.action_settings).isVisible=false
        return true
    }

    /**
     * The first five strings are Intent extra keys or the no-car plate; the last is the
     * comma-separated list of spinner car types.
     */
    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SolutionData::class.java)
        val SOLUTIONS_NAME = "SOLUTIONS_NAME"
        val CAR_TYPE = "CAR_TYPE"
        val USER_CAR = "USER_CAR"
        val NO_CAR = "noneCar"
        val MADE_EARLIER = "MADE_EARLIER"
        val TYPE_CAR_FOR_CALC_SOLUTIONS = "MPV,Sedan,Compact"
    }
}
