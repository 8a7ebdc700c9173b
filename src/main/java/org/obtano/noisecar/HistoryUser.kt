/*
 * Shows the signed-in user's stored measurement records as a filterable list and lets them pick
 * records for a single report or a side-by-side comparison in CompareUser. Each record is a
 * multi-line string; its first line carries the test name and a " #" record id, and its second
 * line starts with the level used for coloring. InformationHistoryAdapter loads and filters these
 * strings. HistoryMultiChoiceListener reads the list's checked rows to decide which action-mode
 * item to show, then passes parsed ids and context through Intent extras. Tapping a row opens a
 * dialog that toggles a test-name filter or lists the record's solution tags.
 */
package org.obtano.noisecar

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.Storage
import org.slf4j.LoggerFactory

class HistoryUser : MainActivity() {
    private lateinit var infohistory: ListView
    /**
     * Holds only the adapter positions currently selected; a deselected position is deleted, not
     * stored as false.
     */
    private val mSelectedItemsIds = SparseBooleanArray()
    /**
     * Set by the multi-choice listener from the current selection and sent to CompareUser as
     * extras.
     */
    private var testName: String = ""
    private var compareInfo: String = ""
    private var compareCar: String = ""
    private lateinit var measurementUploadPGSql: MeasurementUploadPGSql


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = String.format(getString(R.string.title_history_user),current_user_mail)
        subTitle = current_user_car
        // Must be assigned before the adapter below, whose init queries it for the user's records.
        measurementUploadPGSql = MeasurementUploadPGSql(this, remoteConfig)
        setContentView(R.layout.activity_history)
        initDrawer()
        // Building the adapter loads and filters the list at once, and its reload() overwrites the
        // subtitle set above with "<filter> & <car>".
        historyListAdapter = InformationHistoryAdapter(measurementUploadPGSql, this)
        multiChoiceListener = HistoryMultiChoiceListener(this)

        infohistory = findViewById(R.id.listiew_history)

        infohistory.setMultiChoiceModeListener(multiChoiceListener)

        infohistory.adapter = historyListAdapter

        // Multiple-modal mode makes a long press start the action mode driven by
        // multiChoiceListener.
        infohistory.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        infohistory.isLongClickable = true
        infohistory.onItemClickListener = HistoryItemListener(this)
    }

    override fun onStop() {
        super.onStop()
            // Switching to CHOICE_MODE_NONE ends any running action mode, and re-setting the
            // adapter drops the checked rows, so the screen comes back with nothing selected.
            infohistory.choiceMode = ListView.CHOICE_MODE_NONE
            infohistory.adapter = historyListAdapter
            infohistory.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
    }

    private lateinit var multiChoiceListener: HistoryMultiChoiceListener
        internal lateinit var historyListAdapter: InformationHistoryAdapter

    /**
     * Returns the trimmed text after the first MARK_STATE in the record, or a single space when
     * the marker is missing; for "... <MARK_STATE>  3 " it returns "3".
     */
    private fun getSolutionCount(record: String): String {
        return if (record.contains(MeasurementUploadPGSql.MARK_STATE))
            record.substring(record.indexOf(MeasurementUploadPGSql.MARK_STATE) + MeasurementUploadPGSql.MARK_STATE.length).trim()
        else
            " "
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val menuItem = menu.findItem(R.id.action_settings)
        menuItem.isVisible = false
        return true
    }

    /**
     * Decides which action-mode item to show from the checked rows: item 0 for multi-record
     * comparisons and item 1 for a single-record report.
     */
    private class HistoryMultiChoiceListener(internal var history: HistoryUser) : AbsListView.MultiChoiceModeListener {
        /**
         * Adapter positions of checked rows, rebuilt on every check change, so compareRecods reads
         * the latest selection.
         */
        private var selectedRecordIds: MutableList<Int> = mutableListOf()
        /**
         * Assigned in onCreateActionMode, which runs before any check change reaches this
         * listener.
         */
        private lateinit var menuCompare: Menu

        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            val checkedPositions = history.infohistory.checkedItemCount
            val positions = history.infohistory.checkedItemPositions
            selectedRecordIds = mutableListOf()

            // checkedItemPositions can keep unchecked keys, so only true values count; walking
            // backwards puts the highest position first.
            for (i in positions.size() - 1 downTo 0) {
                if (positions.valueAt(i)) {
                    selectedRecordIds.add(history.historyListAdapter.getItemId(positions.keyAt(i)).toInt())
                }
            }

            val item = menuCompare.getItem(0)
            item.isVisible = false
            val item2 = menuCompare.getItem(1)
            item2.isVisible = false

            // If any selected record's name before " (" differs from the first one's, the method
            // returns here with both items hidden.
            for (item in selectedRecordIds) {
                if (history.historyListAdapter.getItem(selectedRecordIds[0]).toString().split(" (")[0] !=
                        history.historyListAdapter.getItem(item).toString().split(" (")[0]) {
                    return
                }
            }
            // An empty selection also leaves both items hidden.
            if(selectedRecordIds.size == 0){
                return
            }
            val tmpRecord = history.historyListAdapter.getItem(selectedRecordIds[0]).toString()
            val testName = tmpRecord.split(" (")[0]
            history.testName = testName
            history.compareCar = history.current_user_car
            if (selectedRecordIds.size == 1) { //add content of record
                menuCompare.getItem(1).isVisible = true
                // The leading ";" leaves the first ';'-separated slot empty, so a single report
                // has the same two-slot layout as a pair.
                history.compareInfo = ";" + tmpRecord.split("\n")[1] // second line of the record
            }
            if (selectedRecordIds.size == 2) { //check is this is not rednoise test
                if (!tmpRecord.contains("RedNoise")) {
                    val tmpRecord2 = history.historyListAdapter.getItem(selectedRecordIds[1]).toString()
                    val testName2 = tmpRecord2.split(" (")[0]
                    //only 2 records can be compared
                    if (testName == testName2) {
                        menuCompare.getItem(0).isVisible = true
                        // second line of each record
                        history.compareInfo = tmpRecord.split("\n")[1] + ";" + tmpRecord2.split("\n")[1]
                    }
                }
            }
            // For RedNoise tests, visibility depends on distinct solution strings instead of the
            // count checks above. For selections with solutions "A", "A", "B", the set is {A, B},
            // so compare is shown and report stays hidden.
            if (tmpRecord.contains("RedNoise")) {
                // Count the number of unique solutions to prevent comparison with different solutions
                val mapData = LinkedHashSet<String>()
                for (i in positions.size() - 1 downTo 0) {
                    if (positions.valueAt(i)) {
                        mapData.add(history.getSolutionCount(history.historyListAdapter.informationHistoryList[positions.keyAt(i)]))
                    }
                }
                if (mapData.distinct().size == 1) {
                    menuCompare.getItem(1).isVisible = true
                }
                if (mapData.distinct().size == 2) {
                    menuCompare.getItem(0).isVisible = true
                } else {
                    menuCompare.getItem(0).isVisible = false
                }
            }
            // Uses the list's checked count, not the size of the name-checked list.
            mode.title = "$checkedPositions Selected"
            // Mirrors the change into mSelectedItemsIds so the adapter's selection state follows
            // the list.
            history.historyListAdapter.toggleSelection(position)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val positions = history.infohistory.checkedItemPositions
            val selectedRecordIds = mutableListOf<Int>()

            for (i in positions.size() - 1 downTo 0) {
                if (positions.valueAt(i)) {
                    selectedRecordIds.add(history.historyListAdapter.getItemId(positions.keyAt(i)).toInt())
                }
            }

            when (item.itemId) {
                R.id.compare -> {
                    // Compare sends the first two ids, the two highest checked positions, while
                    // compareRecods also sends every selected id.
                    compareRecods(toPGid(history.historyListAdapter.getItem(selectedRecordIds[0]).toString()),
                            toPGid(history.historyListAdapter.getItem(selectedRecordIds[1]).toString()))
                    return true
                }
                R.id.report -> {
                    // A report passes the same record as both the result and the comparison id.
                    compareRecods(toPGid(history.historyListAdapter.getItem(selectedRecordIds[0]).toString()),
                            toPGid(history.historyListAdapter.getItem(selectedRecordIds[0]).toString()))
                    return true
                }
                else -> {
                }
            }
            return false
        }

        /**
         * Takes the text after the first " #" on the first line, so "Test (x) #42" gives 42. With
         * no " #" the index throws, and a non-numeric tail throws NumberFormatException.
         */
        fun toPGid(item: String): Int{
            return item.split("\n")[0].split(" #")[1].toInt()
        }

        private fun compareRecods(first: Int, last: Int) {
            val intent = Intent(history, CompareUser::class.java)

            if (first >= 0) {
                // Maps each selected position to its record id and joins them, for example
                // "42,17".
                val selectedPgIds = history.multiChoiceListener.selectedRecordIds.map { toPGid(history.historyListAdapter.getItem(it).toString()) }
                intent.putExtra("RESULTS_RECORD_ID", first)
                intent.putExtra(CompareUser.FOR_COMPARE_RECORD_ID, last)
                intent.putExtra(CompareUser.TEST_NAME, history.testName)
                intent.putExtra(CompareUser.COMPARE_INFO, history.compareInfo)
                intent.putExtra(CompareUser.COMPARE_CAR, history.compareCar)
                intent.putExtra(CompareUser.SELECTED_RECORDS, selectedPgIds.joinToString(","))
            }
            // CLEAR_TOP together with finish() removes this history screen from the back stack
            // behind CompareUser.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            history.startActivity(intent)
            history.finish()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_compary_history_user, menu)
            menuCompare = menu
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the adapter's selection mirror when the action mode ends, whether by back or
            // by starting CompareUser.
            history.historyListAdapter.removeSelection()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The menu needs no refresh here; item visibility is set directly in
            // onItemCheckedStateChanged.
            return false
        }

    }

    /**
     * A plain tap opens a two-option dialog. Option 0 reads "clear filter" while a filter is
     * active.
     */
    private class HistoryItemListener(private val historyActivity: HistoryUser) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

            val builder = AlertDialog.Builder(historyActivity)
            val myOptionList = mutableListOf(historyActivity.getString(R.string.filter_by_name_test),
                    historyActivity.getString(R.string.object_of_solutions))

            if (historyActivity.historyListAdapter.constraint.isNotEmpty()) {
                myOptionList[0] = String.format(historyActivity.getString(R.string.s_s), historyActivity.getString(R.string.clear_filter), "")
            }
            // The row id equals its position (see getItemId), so the dialog acts on the tapped row
            // of the filtered list.
            builder.setItems(myOptionList.toTypedArray(), ItemActionOnClickListener(historyActivity, id.toInt()))
            builder.show()
        }
    }

    /**
     * Keeps the full record list and a filtered view of it, and stores row selection in the
     * activity's mSelectedItemsIds.
     */
    class InformationHistoryAdapter(private val measurementUploadPGSql: MeasurementUploadPGSql, private val activity: HistoryUser) :
            BaseAdapter() {

        /**
         * Placeholder until init calls reload(), which replaces it with the filtered list.
         */
        var informationHistoryList : List<String> = listOf("")

        /**
         * Substring filter applied by reload(); an empty value matches every record.
         */
        var constraint = ""
        var informationHistoryListAll: List<String>

        init {

            if (MainActivity.current_user_mail != "") {
                // Only the part of the car before the first "/" is sent, so "ABC/Model" queries
                // "ABC"; with no car an empty string is sent.
                informationHistoryListAll = measurementUploadPGSql.getPGUserMeasuremens(MainActivity.current_user_mail,
                    if (activity.current_user_car != "") activity.current_user_car.split("/")[0] else "")
            } else {
                // Without a signed-in user, the list is a single empty record.
                informationHistoryListAll = listOf("")
            }
            reload()

        }



        fun toggleSelection(position: Int) {
            selectView(position, !activity.mSelectedItemsIds.get(position))
        }

        // Remove selection after unchecked
        fun removeSelection() {
            activity.mSelectedItemsIds.clear()
            activity.historyListAdapter.notifyDataSetChanged()
        }

        // Item checked on selection
        fun selectView(position: Int, value: Boolean) {
            if (value)
                activity.mSelectedItemsIds.put(position, value)
            else
                activity.mSelectedItemsIds.delete(position)
            activity.historyListAdapter.notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return informationHistoryList.size
        }

        fun reload() {
            // Matches the filter anywhere in the record text, not only in the test name.
            informationHistoryList = informationHistoryListAll.filter { x -> x.contains(constraint) }
                activity.subTitle = constraint+" & "+ activity.current_user_car

            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Any {
            // Out-of-range positions return the Int 0 instead of throwing, so callers' toString()
            // gets "0".
            if (position >= informationHistoryList.size) {
                return 0
            }
            return informationHistoryList[position]
        }

        override fun getItemId(position: Int): Long {
            // The id is the position, which the listeners rely on to map checked rows and dialog
            // clicks back to records.
            return position.toLong()
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view: View? = convertView
            // Recycled row views are reused, and a new view is inflated only when none is given.
            if (view == null) {
                val vi = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.history_user_item_layout, parent, false)
            }

            val carUserMeasure = view!!.findViewById<TextView>(R.id.car_user_measure)
            val record = informationHistoryList[position]
            carUserMeasure.text = // Text after the test name, up to the state marker
                    record.substring(record.indexOf(" ") + 1).split(MeasurementUploadPGSql.MARK_STATE)[0]

            val testName = view.findViewById<TextView>(R.id.test_name)
            // The name shown is the text before the first space, while selection logic splits on "
            // (".
            testName.text = record.split(" ")[0]
            val testState = view.findViewById<TextView>(R.id.test_state)
            testState.text =  activity.getSolutionCount(record)

            try {
                // The level is the first token of the second line, with a decimal comma turned
                // into a point, so "72,5 dB" gives 72.5. Any parse failure is caught, and the text
                // keeps its current color.
                val leq = (record.split("\n")[1]).split(" ")[0].replace(",", ".").toFloat()
                val colorId = MainActivity.getNEcatColors(leq)

                carUserMeasure.setTextColor(MainActivity.NE_COLORS[colorId])

            }catch (e: Exception){
            }

            return view
        }

        fun getInformationHistory(pos: Int): String {
            // Indexes the filtered list directly and throws if pos is out of range.
            return informationHistoryList[pos]
        }
    }
    /**
     * recordId is a position in the filtered list, not a stored record id.
     */
    class ItemActionOnClickListener(private val historyActivity: HistoryUser, private val recordId: Int) :
            DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (which) {
                0 -> {
                    if (historyActivity.historyListAdapter.constraint.isEmpty()) {
                        // Sets the filter to the tapped record's first word, or clears it if a
                        // filter was active, then reload() refreshes the list and subtitle.
                        historyActivity.historyListAdapter.constraint =  historyActivity.historyListAdapter.getInformationHistory(recordId).split(" ")[0]
                    } else {
                        historyActivity.historyListAdapter.constraint = ""
                    }
                    historyActivity.historyListAdapter.reload()
                }
                1 -> {
                    val tags = historyActivity.resources.getStringArray(R.array.tags)
                    val measureID = historyActivity.multiChoiceListener.toPGid(historyActivity.historyListAdapter.getInformationHistory(recordId))
                    // The record is fetched by the id parsed from its first line; a null result
                    // throws at the !! below.
                    val measure = historyActivity.measurementUploadPGSql.getPGRecord(measureID, null)
                    val currentSolution = historyActivity.measurementUploadPGSql.getSolutionTags(measure!!.car_plate, measure.write_date)
                    val builder = StringBuilder()
                    for (i in Storage.TAGS_INFO) { // fetch all tags information
                        if (i.id > 18) {
                            // Tag names are upper-cased, stripped of "SOL_" and of spaces, so
                            // "sol_a b" becomes "AB". Only ids above 18 are checked against the
                            // record's solution tags, and matches are shown with their label from
                            // the tags array.
                            if(currentSolution.contains(i.name.toUpperCase().replace("SOL_", "").replace(" ",""))) {
                                builder.append("     " + tags[i.id] + "\n")
                            }
                        }
                    }
                    val message =
                        if (builder.isNotEmpty()) builder.toString() else historyActivity.getString(R.string.no_solution)
                    historyActivity.myMessageBox(message)

                }
            }
        }

    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(HistoryUser::class.java)
    }

}
