/*
 * Compares measurement records as bar charts and then hands off to a report page. onCreate reads
 * record ids, a test name and other strings from the launching intent. A test name containing
 * "RedNoise" builds one inflated chart layout per subtest, which LoadMeasurements fills; any other
 * name fills the single common chart through LoadCommon. Both loaders run as background runnables,
 * query through MeasurementUploadPGSql with a ReadRecordsProgression that drives the progress bar
 * and cancel button, and post chart updates back to the UI thread. The print menu item rasterizes
 * the charts into PNG files in the cache directory, then starts ViewHtmlPage with the same extras
 * plus that directory and finishes this activity.
 */
package org.obtano.noisecar

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ViewPortHandler
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Spectrogram
import org.obtano.noisecapture.ViewHtmlPage
import org.orbisgis.sos.LeqStats
import org.slf4j.LoggerFactory

/**
 * Its fields are shared between the UI thread and the background runnables. The lateinit lists and
 * charts are assigned in onCreate or by a loader before anything reads them.
 */
class CompareUser : MainActivity() {
    /**
     * Pairs consecutive solutions-quantity passes in LoadMeasurements. When false, the next
     * histogram is stored as the first one. When true, that histogram is the second one and the
     * flag is reset. The flag lives on the activity and is not reset between subtests.
     */
    private var secondMeasure: Boolean = false
    var recordPG_id: Int = 0
    var recordPG_id_common: Int = 0
    /**
     * When this equals recordPG_id, RedNoise charts show absolute levels. Otherwise they show
     * differences between the two histograms, on a -20..20 axis.
     */
    var recordPG_id_for_compare: Int = 0
    protected lateinit var commonChart: BarChart
    private lateinit var splHistogram: MutableList<Float>
    private lateinit var splHistogram_first: MutableList<Float>
    /**
     * Replaced with a new list and filled by getRecordCommon on the background thread. Each
     * AreaLeq gives an area label and two levels, leq1 and leq2, for the common chart.
     */
    internal lateinit var subtests: List<MeasurementUploadPGSql.AreaLeq>
    private var compareInfo: String = ""
    private var compareCar: String = ""
    private var tempDir: String = ""
    private var selectedRecordsStr: String = ""

    /**
     * Rows from getTestSubtests for the selected records. Each row carries a subTestNumber, a
     * solutionsQty and a testId, and LoadMeasurements groups the rows by the first two.
     */
    var testSubtests: List<MeasurementUploadPGSql.Companion.testSubtestSol> = listOf()
    protected lateinit var sChart: BarChart
    /**
     * Maps each distinct subtest number to its inflated layout. The layout holds the chart
     * spectrumRednoiseLeftChart and the text view spectrumRednoiseTable.
     */
    protected var sChartSubtests: MutableMap<String, LinearLayout> = mutableMapOf()
    private var testName: String = ""
    private lateinit var measurementUploadPGSql: MeasurementUploadPGSql
    /**
     * Reassigned by LoadMeasurements for every query, with one label per returned frequency.
     * setDataS reads it to build the x axis.
     */
    private lateinit var frequencyLabels: Array<String?>

    /**
     * Order matters here. The content view and measurementUploadPGSql must exist before the
     * RedNoise branch queries subtests and inflates layouts. sChartSubtests must be filled before
     * the loader runnable starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@CompareUser)
        setContentView(R.layout.activity_compare_user)
        measurementUploadPGSql = MeasurementUploadPGSql(this@CompareUser, remoteConfig)
        val result = this@CompareUser.intent
        if(result != null) {
            // An absent extra gives 0 or an empty string. recordPG_id_common starts as a copy of
            // the record id and is the id passed on to the report page.
            recordPG_id = result.getIntExtra("RESULTS_RECORD_ID", 0)
            recordPG_id_common = recordPG_id
        }
        if(result != null) {
            recordPG_id_for_compare = result.getIntExtra(FOR_COMPARE_RECORD_ID, 0)
        }
        if(result != null) {
            testName = result.getStringExtra(TEST_NAME) ?: ""
        }
        if(result != null) {
            compareInfo = result.getStringExtra(COMPARE_INFO) ?: ""
        }
        if(result != null) {
            compareCar = result.getStringExtra(COMPARE_CAR) ?: ""
        }
        if(result != null) {
            selectedRecordsStr = result.getStringExtra(SELECTED_RECORDS) ?: ""
            // The title gets the test name plus the current user mail and car text, for example
            // "Compare RedNoise(a@b/car)".
            this@CompareUser.title = this@CompareUser.title.toString() + " " + testName + "(" + MainActivity.current_user_mail + "/" + compareCar + ")"
        }

        initDrawer(recordPG_id)
        sChart = this@CompareUser.findViewById(R.id.spectrumChart) as BarChart
        commonChart = this@CompareUser.findViewById(R.id.commonChart) as BarChart
        // RedNoise tests hide the two fixed charts and use per-subtest charts instead.
        if(testName.contains("RedNoise")) {
            findViewById<View>(R.id.layout_commonChart).visibility = View.GONE
            findViewById<View>(R.id.layout_spectrumChart).visibility = View.GONE
            //get subTests

            testSubtests = measurementUploadPGSql.getTestSubtests(selectedRecordsStr)
            // When more than one solutions quantity occurs, a row is kept only if another row has
            // the same subtest number with a different quantity. Example: rows (A,1), (A,2) and
            // (B,1) keep both A rows and drop B. When there is only one quantity overall, nothing
            // is filtered.
            val uniqTestSubtests  = testSubtests.distinctBy { it.solutionsQty }
            if(uniqTestSubtests.size>1){
                // keep only subtests measured with more than one solutions quantity
                val result = testSubtests.filter { it1 ->
                    testSubtests.filter { it2 ->
                        it2.subTestNumber==it1.subTestNumber &&
                        it2.solutionsQty!=it1.solutionsQty}.count() >= 1 }
                testSubtests = result
            }

            // Adds one layout per distinct subtest number, in first-seen order, to the container.
            // LoadMeasurements and the print handler look up the same keys later.
            for(subTest in testSubtests.map { it.subTestNumber }.distinct()){

                //add graphs
                val measurement_graph = this@CompareUser.findViewById(R.id.layout_spectrumRednoiseChart) as LinearLayout
                val chart_linearLayout = LayoutInflater.from(this@CompareUser).inflate(R.layout.layout_hart, null) as LinearLayout
                measurement_graph.addView(chart_linearLayout)
                sChartSubtests[subTest] = chart_linearLayout
            }
        }

        // Only commonChart is configured here. Each subtest chart is configured on the UI thread
        // when its data arrives.
        initSpectrumChart(commonChart)

         // The same test-name check chooses the loader that matches the layout prepared above.
         if(testName.contains("RedNoise")) {
            AsyncTask.execute(LoadMeasurements(this))
        }else{
             AsyncTask.execute(LoadCommon(this))
        }
    }


    /**
     * Runs on a background thread. It gives subtests a new empty list, which getRecordCommon fills
     * for the two record ids while reporting progress. It then draws and animates the common chart
     * on the UI thread.
     */
    class LoadCommon(private val activity: CompareUser) : Runnable {
        override fun run() {
            activity.subtests = ArrayList<MeasurementUploadPGSql.AreaLeq>()
            activity.measurementUploadPGSql.getRecordCommon(activity.recordPG_id_common, activity.recordPG_id_for_compare, activity.subtests, ReadRecordsProgression(activity))
            activity.runOnUiThread {
                activity.setDataCommon()
                if(activity.commonChart != null) {
                    activity.commonChart.animateXY(500, 500)
                }
            }
        }
    }

    /**
     * Only the print item gets a handler; the settings item is hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_compare, menu)
        val settingsItem = menu.findItem(R.id.action_settings)
        settingsItem.isVisible = false
        val largestMenuItem = menu.findItem(R.id.action_print)

        largestMenuItem.setOnMenuItemClickListener {
            // Disabled at once so a second tap cannot start another export while this one runs.
            it.isEnabled = false
            tempDir = this@CompareUser.cacheDir.absolutePath
            // Clears earlier exports: each PDF or PNG file in the cache directory is deleted
            // before new images are written.
            val tempFiles = File(tempDir).listFiles()
                .filter { el -> el.name.endsWith(".pdf") || el.name.endsWith(".png") }
                .map { it -> it.delete() }
            if(!testName.contains("RedNoise")) {
                val v1 = this@CompareUser.findViewById<View>(R.id.layout_commonChart)
                // The file name carries both record ids. For example, compare id 12 and record 7
                // give commonChart-12-7.
                val chartName = String.format("commonChart-%d-%d", recordPG_id_for_compare, recordPG_id_common)
                // Zero margins keep the whole measured view.
                saveView(v1, chartName, tempDir, 0,0,0,0)
                val v2 = this@CompareUser.findViewById<View>(R.id.layout_spectrumChart)
                val chartName2 = String.format("spectrumChart-%d-%d", recordPG_id_for_compare, recordPG_id_common)
                saveView(v2, chartName2, tempDir,0,0,0,0)
            }else{
                // Each subtest layout is saved under the name from subTestGraphName. It is cropped
                // by 40 pixels at the left and top and 30 pixels at the bottom.
                val subTestList = testSubtests.map{it.subTestNumber }
                for(subTest in subTestList.distinct()){
                    var v = sChartSubtests.get(subTest)!!
                    saveView(v, subTestGraphName(subTest), tempDir,40,40,30,0)
                }
            }
            // Called only after every PNG has been written, because the report page reads them
            // from tempDir.
            startHtmlPage()
            true
        }

        return true
    }

    /**
     * Applies the shared style to any BarChart. For RedNoise tests it keeps x labels unrotated and
     * disables the left axis. When two different records are compared, it narrows the left range
     * from 40..100 to -20..20 so differences fit.
     */
    fun initSpectrumChart(chart: BarChart) {
        val l = chart.getLegend()
        l.isEnabled = false

        chart.setPinchZoom(false)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setDrawBarShadow(false)
        chart.setDescription("")
        chart.setPinchZoom(false)

        chart.setDrawGridBackground(false)
        chart.setHighlightPerTapEnabled(true)
        chart.setHighlightPerDragEnabled(false)

        chart.setDrawHighlightArrow(true)
        chart.setDrawValueAboveBar(true)

        //X label
        val xl = chart.getXAxis()
        xl.position = XAxis.XAxisPosition.BOTTOM
        xl.setDrawAxisLine(true)
        xl.setDrawGridLines(false)
        if(!testName.contains("RedNoise")) {
            xl.labelRotationAngle = -30f
        }
        xl.setDrawLabels(true)

        xl.textColor= Color.BLACK
        // Draws every x label, including the blank slots between bars.
        xl.setLabelsToSkip(0)

        //Y label
        val leftAxis = chart.getAxisLeft()
        if(testName.contains("RedNoise")) {
            leftAxis.isEnabled = false
        }
        leftAxis.setDrawAxisLine(true)
        leftAxis.setDrawGridLines(true)

        leftAxis.axisMaxValue = 100f
        leftAxis.axisMinValue = 40f
        if(testName.contains("RedNoise") && recordPG_id_for_compare!=recordPG_id){
            leftAxis.axisMaxValue = 20f
            leftAxis.axisMinValue = -20f
        }

        leftAxis.textColor= Color.BLACK
        leftAxis.gridColor= Color.BLACK

        chart.getAxisRight().isEnabled = false
    }

    /**
     * Fill leq values
     * @param mChart
     */
    fun setDataS(mChart: BarChart, splHistogram: List<Float>, splHistogram_first: List<Float>) {

        // The first histogram must be non-empty, because maxOrNull returns null on an empty list
        // and the !! then throws.
        val mMaxY = splHistogram_first.maxOrNull()!!

        // Adds each non-null frequency label followed by a blank slot, so entries can sit at index
        // 2i and 2i+1.
        val xVals = ArrayList<String>()
        for (index in frequencyLabels.indices) {
            if (frequencyLabels[index] != null) {
                xVals.add(frequencyLabels[index]!!)
            }
            xVals.add("")
        }

        val yVals1 = ArrayList<BarEntry>()
        val tmpColors = ArrayList<Int>()
        // In non-RedNoise mode, the first record's level goes at 2i and the other at 2i+1. In
        // RedNoise mode there is one bar at 2i: the level, or the difference when two different
        // records are compared. Example: 62.0 against 60.5 gives 1.5, drawn blue. A negative
        // difference is drawn red.
        for (i in 0 until splHistogram.size) {
            if(!testName.contains("RedNoise")) {
                yVals1.add(BarEntry(splHistogram_first[i], i * 2))
                yVals1.add(BarEntry(splHistogram[i], i * 2 + 1))
            }else {
                //set color
                var difN = splHistogram[i]
                if (recordPG_id_for_compare != recordPG_id) {
                    difN = splHistogram[i] - splHistogram_first[i]
                }
                yVals1.add(BarEntry((difN).toFloat(), i * 2))

                if (splHistogram[i] - splHistogram_first[i] >= 0 || recordPG_id_for_compare == recordPG_id) {
                    tmpColors.add(i, Color.rgb(0, 0x80, 0xFF))
                } else {
                    tmpColors.add(i, Color.RED)
                }
            }
        }

        val leftDataSet = BarDataSet(yVals1, "DataSet")
        leftDataSet.valueTextColor = Color.BLACK

        if(!testName.contains("RedNoise")) {
            // The chart cycles this array over the entries. Pairs alternate blue and orange, with
            // lighter shades for entries 6 to 11, and then the colors repeat.
            leftDataSet.setColors(
                intArrayOf(
                    Color.rgb(0, 0x80, 0xFF), Color.rgb(194, 100, 0),
                    Color.rgb(0, 0x80, 0xFF), Color.rgb(194, 100, 0),
                    Color.rgb(0, 0x80, 0xFF), Color.rgb(194, 100, 0),
                    Color.rgb(0x66, 0xB2, 0xFF), Color.rgb(242, 150, 13),
                    Color.rgb(0x66, 0xB2, 0xFF), Color.rgb(242, 150, 13),
                    Color.rgb(0x66, 0xB2, 0xFF), Color.rgb(242, 150, 13)
                )
            )
        }else{
            leftDataSet.setColors(tmpColors.toIntArray())
        }
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(leftDataSet)

        val barData = BarData(xVals, dataSets)
        barData.setValueTextSize(10f)

        // Value labels appear only on highlighted columns; see FreqValueFormater.
        barData.setValueFormatter(FreqValueFormater(mChart))

        mChart.setData(barData)
        mChart.invalidate()
    }

    /**
     * Fill the common chart with the leq of both records for each area
     */
    private fun setDataCommon() {

        // Each area gets three x slots: its name and two blanks. The bars sit at 3i (leq1), 3i+1
        // (leq2) and 3i+2, where a zero-height spacer separates the groups.
        val xVals = ArrayList<String>()
        for (index in subtests.indices) {
            val s = subtests[index]
            xVals.add(s.area)
            xVals.add("")
            xVals.add("")
        }
        if(testName.contains("Traffic")){
            // The traffic delta comes from the first area whose name starts with "5.", after
            // rounding both levels to one decimal. Example: 72.34 and 70.96 become "72.3" and
            // "71.0", giving about 1.3. If the rounded texts are equal, the delta is 0.
            trafficDelta = 0f
            val f = subtests.filter { el -> el.area.startsWith("5.") }
            if(f.size>0){
                val curTraf = String.format(Locale.US, "%.1f", f[0].leq1)
                val compTraf = String.format(Locale.US, "%.1f", f[0].leq2)
                if(curTraf!=compTraf){
                    trafficDelta = curTraf.toFloat()-compTraf.toFloat()
                }
            }
        }else{
            // trafficDelta is a companion value that outlives this activity, so non-Traffic tests
            // reset it here.
            trafficDelta = 0f
        }

        val yVals1 = ArrayList<BarEntry>()
        for (i in subtests.indices) {
            yVals1.add(BarEntry(subtests[i].leq1, i * 3))
            yVals1.add(BarEntry(subtests[i].leq2, i * 3 + 1))
            yVals1.add(BarEntry(0f, i * 3 + 2))
        }
        val leftDataSet = BarDataSet(yVals1, "DataSet")
        leftDataSet.valueTextColor = Color.BLACK

        // These three colors cycle per group: blue for leq1, orange for leq2, and orange for the
        // zero-height spacer.
        leftDataSet.setColors(
            intArrayOf(
                Color.rgb(0, 0x80, 0xFF), Color.rgb(194, 100, 0),
                Color.rgb(194, 100, 0)
            )
        )

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(leftDataSet)

        val barData = BarData(xVals, dataSets)
        barData.setValueTextSize(10f)

        barData.setValueFormatter(FreqValueFormater(this@CompareUser.commonChart))

        this.commonChart.setData(barData)
        this.commonChart.invalidate()
    }

    /**
     * Background runnable for RedNoise tests. For each subtest and each solutions quantity, it
     * fetches per-frequency leqs for the matching test ids and averages them into LeqStats. It
     * pairs the histograms of consecutive quantities, and after each subtest it draws the pair on
     * the UI thread.
     */
    class LoadMeasurements(val activity: CompareUser) : Runnable {
        override fun run() {
            if (activity.testName.contains("RedNoise")) {
                var leqStats: Array<LeqStats?> = arrayOfNulls(0)
                for (subTestName in activity.testSubtests.map { it.subTestNumber }.distinct()) {
                    for (solutionsQty in activity.testSubtests.map { it.solutionsQty }.distinct()) {
                        //solvers count spect
                        val recordsStr = activity.testSubtests.filter { it.subTestNumber == subTestName && it.solutionsQty == solutionsQty }
                            .map { it.testId }.joinToString(",")
                        val frequencyList = ArrayList<Int>()
                        val leqValues: ArrayList<Array<Float?>> = ArrayList()
                        // The two empty lists are handed over to be filled with the frequencies
                        // and one array of levels per record; progress goes to the callback.
                        activity.measurementUploadPGSql.getRecordLeqs(recordsStr, frequencyList, leqValues, ReadRecordsProgression(activity), subTestName)
                        // One LeqStats per frequency returned by the query; frequencyLabels and
                        // splHistogram are sized to match.
                        leqStats = arrayOfNulls(frequencyList.size)
                        // Produces one mean per frequency; averageLeq replaces every slot of the
                        // new array.
                        averageLeq(leqValues, leqStats)

                        activity.splHistogram = ArrayList(leqStats.size)
                        activity.frequencyLabels = arrayOfNulls(leqStats.size)
                        for ((i, freq) in leqStats.withIndex()) {
                            activity.frequencyLabels[i] = Spectrogram.formatFrequency(frequencyList.get(i))
                            // An empty id list gives 0 for each frequency and does not read the
                            // LeqStats.
                            if (recordsStr.isEmpty()) {
                                activity.splHistogram.add(0f)
                            } else {
                                activity.splHistogram.add(freq!!.leqMean.toFloat())
                            }
                        }

                        // The first pass of a pair is copied into splHistogram_first, and the loop
                        // moves on without drawing. With a single quantity, both lists then hold
                        // the same values, so the RedNoise differences come out as 0.
                        if (!activity.secondMeasure) {
                            activity.secondMeasure = true
                            activity.splHistogram_first = ArrayList(leqStats.size)
                            for (i in 0 until activity.splHistogram.size) {
                                activity.splHistogram_first.add(activity.splHistogram[i])
                            }
                            continue
                        } else {
                            activity.secondMeasure = false
                        }
                    }
                    // The UI thread gets this subtest's lists, which the next subtest replaces.
                    val splHistogram = activity.splHistogram
                    val splHistogram_first = activity.splHistogram_first
                    // On the UI thread, this configures the subtest chart, fills it, and then
                    // writes the text table beside it.
                    activity.runOnUiThread {
                            activity.initSpectrumChart(activity.sChartSubtests.get(subTestName)!!.findViewById(R.id.spectrumRednoiseLeftChart) as BarChart)
                            activity.setDataS(
                                activity.sChartSubtests.get(subTestName)!!.findViewById(R.id.spectrumRednoiseLeftChart) as BarChart,
                                splHistogram,
                                splHistogram_first
                            )
                        setDbaValues(subTestName, splHistogram, splHistogram_first)
                    }
                }
            }
        }
        /**
         * Writes one line per frequency into the subtest's text table, in reverse frequency order.
         * When both ids are equal the lines are absolute levels such as "61.2 dB(A)"; otherwise
         * each line is difProcent of the first level against the current one. It locks on this
         * runnable.
         */
        fun setDbaValues(subTestNumber: String, splHistogram: List<Float>, splHistogram_first: List<Float>) {
            synchronized(this) {
                val difList: String
                if(activity.recordPG_id_for_compare==activity.recordPG_id) {
                    difList = splHistogram.map { String.format("%.1f dB(A)", it) }.reversed().joinToString("\n")
                } else{
                    var i = 0
                    //add dba values
                    difList = splHistogram_first.map { difProcent(it, splHistogram[i++]) }.reversed().joinToString("\n")
                }
                //dbaview caption on left
                val dbaView = activity.sChartSubtests.get(subTestNumber)!!.findViewById(R.id.spectrumRednoiseTable) as TextView
                // Shifts the table 50 pixels left of its current position, so each call moves it
                // again.
                var l = dbaView.getX()
                dbaView.setX(l - 50f)
                dbaView.text = difList
            }
        }
    }

    /**
     * Progress callback for the queries. It shows the progress layout only when there are more
     * than MINIMAL_RECORD_DISPLAY_PROGRESS records and advances the bar in 5-point steps. The
     * cancel button sets a flag that onCursorNext reports.
     */
    private class ReadRecordsProgression(activityHigh: AppCompatActivity) : MeasurementManager.ProgressionCallBack, View.OnClickListener {
        /**
         * Set on the UI thread by the cancel button and read on the worker thread; AtomicBoolean
         * lets both threads share it.
         */
        internal var canceled: AtomicBoolean
        internal var handleProgression = false
        override fun onClick(v: View) {
            canceled.set(true)
        }

        /** Activity reference */
        private val activity: AppCompatActivity
        internal var recordCount = 0
        internal var record = 0
        internal var lastProgress = 0
        private var beginReadRecords: Long = 0
        internal var progressBar: ProgressBar
        internal var progressView: View
        internal var button: Button

        init {
            activity = activityHigh
            canceled = AtomicBoolean(false)
            progressView = activity.findViewById(R.id.result_progress_layout)
            progressBar = activity.findViewById(R.id.result_progress_control) as ProgressBar
            button = activity.findViewById(R.id.result_progress_cancel) as Button
            button.setOnClickListener(this)
        }

        /**
         * Records the total and start time. At or below the threshold, handleProgression stays
         * false and the bar is never shown.
         */
        override fun onCreateCursor(recordCount: Int) {
            this.recordCount = recordCount
            beginReadRecords = System.currentTimeMillis()
            // Display progress
            if (recordCount > MINIMAL_RECORD_DISPLAY_PROGRESS) {
                activity.runOnUiThread {
                    progressBar.progress = 0
                    progressView.setVisibility(View.VISIBLE)
                }
                handleProgression = true
            }
        }

        override fun onCursorNext(): Boolean {
            if (handleProgression) {
                ++record
                // Example: with 200 records, record 10 gives 5. Its 5-point bucket differs from
                // the bucket of 0, so the bar is updated; records 11 to 19 stay in the same bucket
                // and post nothing.
                val newProgression = (record.toDouble() / recordCount.toDouble() * 100.0).toInt()
                if (newProgression / 5 != lastProgress / 5) {
                    activity.runOnUiThread {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            progressBar.setProgress(newProgression, true)
                        } else {
                            progressBar.setProgress(newProgression)
                        }
                    }
                    lastProgress = newProgression
                }
            }
            // Checked on every record; it returns false after the cancel button was tapped.
            return !canceled.get()
        }

        override fun onDeleteCursor() {
            // Hides the progress layout whether or not it was shown.
            activity.runOnUiThread { progressView.setVisibility(View.GONE) }
        }

        companion object {
            private const val MINIMAL_RECORD_DISPLAY_PROGRESS = 100
        }

    }

    /**
     * Forwards each value this activity received, plus tempDir with the PNGs just written, to
     * ViewHtmlPage. It then finishes this activity.
     */
    fun startHtmlPage() {
        val backToMain = Intent(applicationContext, ViewHtmlPage::class.java)
        backToMain.putExtra("pagetosee", getString(R.string.url_report))
        backToMain.putExtra("titletosee", getString(R.string.title_activity_print))
        backToMain.putExtra("RESULTS_RECORD_ID",recordPG_id_common)
        backToMain.putExtra(FOR_COMPARE_RECORD_ID, recordPG_id_for_compare)
        backToMain.putExtra(TEST_NAME, testName)
        backToMain.putExtra(COMPARE_INFO, compareInfo)
        backToMain.putExtra(COMPARE_CAR, compareCar)
        backToMain.putExtra(TEMP_DIR, tempDir)
        backToMain.putExtra(SELECTED_RECORDS, selectedRecordsStr)
        startActivity(backToMain)
        finish()
    }

    /**
     * Shows a value only on bars whose x index is currently highlighted, for example after a tap,
     * formatted in the default locale such as "61.3 dB(A)". All other bars get an empty string.
     */
    private class FreqValueFormater(private val chart: BarChart) : ValueFormatter {
        /**
         * @param value the value to be formatted
         * @param dataSetIndex the index of the DataSet the entry in focus belongs to
         * @param viewPortHandler provides information about the current chart state (scale, translation, ...)
         * @return the formatted label ready for being drawn
         */
        override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
            // Nothing is highlighted, so no bar shows a value.
            if(!chart.valuesToHighlight()){
                return ""
            }else{
                for(it in chart.highlighted){
                    if(it.getXIndex()==entry.xIndex){
                        return String.format(Locale.getDefault(), "%.1f dB(A)", value)
                    }
                }
            }
            return ""
        }
    }

    /**
     * The string constants are intent keys shared with the report page.
     */
    companion object {
        val COMPARE_INFO = "COMPARE_INFO"
        val COMPARE_CAR = "COMPARE_CAR"
        val TEMP_DIR = "TEMP_DIR"
        val FOR_COMPARE_RECORD_ID = "FOR_COMPARE_RECORD_ID"
        val TEST_NAME = "TEST_NAME"
        val SELECTED_RECORDS = "SELECTED_RECORDS"
        private val LOGGER = LoggerFactory.getLogger(CompareUser::class.java)

        /**
         * Written by setDataCommon. It is 0 unless a Traffic comparison found differing rounded
         * levels.
         */
        var trafficDelta = 0f

        /**
         * Trims the subtest number, so " 3 " gives spectrumRednoiseLeftChart_3; saveToPath adds
         * the .png extension.
         */
        fun subTestGraphName(suffix: String): String {
            return "spectrumRednoiseLeftChart_%s".format(suffix.trim())
        }

        /**
         * Rasterize a view, crop it and save it as PNG into tempDir
         * @param view View to rasterize
         * @param name PNG title
         */
        @JvmStatic
        fun saveView(view: View, name: String, tempDir: String, reduceStartX: Int, reduceStartY: Int, reduceHight: Int, reduceWidth: Int) {
            // The view must already be measured. createBitmap rejects a zero width or height, and
            // this call sits outside the try.
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            try {
                var ptStartX = reduceStartX
                val ptStartY = reduceStartY
                var ptWidth = bitmap.width
                var ptHeight = bitmap.height
                // A name containing "__" takes its crop start and width from the text after "@",
                // written as start-width. For example, "x__@120-300" gives start 120 and width
                // 300.
                if (name.contains("__")) {
                    ptStartX = name.split("@")[1].split("-")[0].toInt()
                    ptWidth = name.split("@")[1].split("-")[1].toInt()
                }
                //check pt over
                if (ptStartX + ptWidth > bitmap.width) {
                    ptWidth = bitmap.width - ptStartX
                }
                if (ptStartY + ptHeight > bitmap.height) {
                    ptHeight = bitmap.height - ptStartY
                }

                // The margins are then subtracted. Example: a 1000x800 bitmap with margins 40, 40,
                // 30 gives a 960x730 crop starting at (40,40).
                val bitmapout = Bitmap.createBitmap(bitmap, ptStartX, ptStartY, ptWidth - reduceWidth, ptHeight - reduceHight)

                val th = Thread()
                saveToPath(bitmapout, name, tempDir)
            } catch (e: Exception) {
                Log.w("NoiseCar", "Error Package name not found ", e)
            }
        }

        /**
         * Writes pathOnSD/title.png and reports success as a Boolean.
         */
        fun saveToPath(bitmap: Bitmap, title: String, pathOnSD: String): Boolean {
            try {
                // PNG is lossless, so the quality argument has no effect. Returns false on any
                // failure instead of throwing; the file is closed either way.
                FileOutputStream(pathOnSD + "/" + title + ".png").use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        /**
         * Compute the average of noise frequency leq
         * @param leqValues list of records
         *
         * @param leqStatsByFreq
         */
        fun averageLeq(leqValues: List<Array<Float?>>, leqStatsByFreq: Array<LeqStats?>) {
            // Resets every slot to a new LeqStats and adds value k of each record to slot k.
            // Records that are null or whose first value is null are skipped. Only the first value
            // is checked, and no record may be longer than the array. Example: [60,70] and [62,72]
            // add 60 and 62 to slot 0, and 70 and 72 to slot 1.
            for (i in leqStatsByFreq.indices) {
                leqStatsByFreq[i] = LeqStats()
            }
            for (leqs in leqValues) {
                if(leqs!=null && leqs[0]!=null) {
                    var idfreq = 0
                    for (leq in leqs) {
                        leqStatsByFreq[idfreq]?.addLeq(leq!!.toDouble())
                        val soundPressure = 10.0.pow(leq!!.toDouble() / 10.0)
                        idfreq++
                    }
                }
            }
        }
        /**
         * dif is last minus first, and the percentage is 2^(dif/3)-1 in both branches. Example: 60
         * to 63 gives " 3.0 dB(A) 100.0 %". 63 to 60 gives tmp 2 and 0.5-1, so "-3.0 dB(A) -50.0
         * %". The default locale formats the numbers.
         */
        fun difProcent(first: Float, last: Float): String {
            var dif = last - first
            var proc: Double = 0.0
            if(dif<0){
                val tmp = 2.0.pow(-dif.toDouble() / 3.0)
                proc = (1/tmp)-1
            }else{
                proc = 2.0.pow(dif.toDouble() / 3.0)-1
            }
            return String.format("%4.1f dB(A) %2.1f %%", dif, proc*100)
        }
    }
}
