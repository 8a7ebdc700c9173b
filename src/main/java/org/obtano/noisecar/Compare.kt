/*
 * Shows two stored noise measurements side by side as a bar chart of mean level per frequency
 * band. onCreate reads both record ids from the launching intent, fills the header text through
 * setInfo and sets up the chart. When the first record has a positive mean level, it starts
 * LoadMeasurements in the background; otherwise it shows the subtests view. LoadMeasurements runs
 * as a chain of two passes. The first pass keeps the first record's band means and bands, points
 * record at the compared record and schedules itself again. The second pass draws the chart on the
 * UI thread via setDataS, while ReadRecordsProgression reports read progress and cancellation.
 */
package org.obtano.noisecar

import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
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
import com.github.mikephil.charting.utils.ViewPortHandler
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.pow
import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Spectrogram
import org.obtano.noisecapture.Storage
import org.orbisgis.sos.LeqStats

class Compare : MainActivity() {

    protected lateinit var sChart: BarChart
    /**
     * Starts as the first record but is replaced by record_for_compare after the first loading
     * pass, so once loading has run it refers to the compared record.
     */
    lateinit var record: Storage.Record
    lateinit var record_for_compare: Storage.Record
    /**
     * Both info strings joined by ';'; setInfo splits it back into its two halves.
     */
    private var compare_info = ""
    private lateinit var measurementManager: MeasurementManager
    /**
     * False while the first record is read and true during the second pass, which sets it back to
     * false.
     */
    private var secondMeasure = false
    /**
     * One instance shared by both passes, so it collects the overall level of every row of both
     * records.
     */
    private val leqStats = LeqStats()
    /**
     * Per-band mean levels of whichever record LoadMeasurements read last; rebuilt as a new list
     * on each pass.
     */
    private lateinit var splHistogram: MutableList<Float>
    /**
     * Copy of the first pass's band means, kept while splHistogram is rebuilt for the compared
     * record.
     */
    private lateinit var splHistogram_first: MutableList<Float>
    // The bands of the first and of the compared record; a record with id 0 has none.
    private var freqs_first: List<Int> = listOf()
    private var freqs: List<Int> = listOf()
    private lateinit var subtests: Subtests
    private lateinit var testName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare)
        measurementManager = MeasurementManager(this)
       val subtestsView = findViewById<View>(R.id.test_subtests)
        subtestsView.visibility = View.GONE
        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("RESULTS_RECORD_ID")) {
                // Both ids fall back to -1 when their extra is missing.
                val record_id = intent.getIntExtra(
                        "RESULTS_RECORD_ID",
                        -1
                )
                val record_id_for_compare = intent.getIntExtra(
                    FOR_COMPARE_RECORD_ID,
                    -1
                )
                record = measurementManager.getRecord(record_id)
                record_for_compare = measurementManager.getRecord(record_id_for_compare)
                testName = record.noisePartyTag
                title = "$title $testName"
                setInfo()
            }
        }
        initDrawer(record.id)
        sChart = findViewById(R.id.spectrumChart)
        initSpectrumChart()
        val l = sChart.legend
        l.isEnabled = false
        // Only the first record's mean decides the path: a positive mean leads to the chart, zero
        // or below leads to the subtests view.
        if (record.leqMean>0) {
        // Get Leq values from database
        AsyncTask.execute(LoadMeasurements(this))
        } else {
            subtests = Subtests().invoke(this,testName)
            subtests.create_test_points(testName, 0, false)
            subtests.subtestsIds = subtests.loadSubtestsIds(record.id)
            subtests.subtestsIdsForCompare = subtests.loadSubtestsIds(record_for_compare.id)
            if (subtests.subtestsIds[0] == 0) {
                if (subtests.subtestsIdsForCompare[0] == 0) {
                    // Only when both id lists start with 0; performClick runs whatever listener
                    // that view carries.
                    findViewById<ImageView>(R.id.buttom_right).performClick()
                }
            }
            val subtestsView = findViewById<View>(R.id.test_subtests)
            subtestsView.visibility = View.VISIBLE
        }
    }

    fun setInfo() {
        val place = GetPlace().setActivity(this)
        compare_info =
                String.format("%s;%s", place.getInfo(record), place.getInfo(record_for_compare))
        // colorId indexes NE_COLORS for the level category; a record whose mean is not positive
        // gets empty text and keeps its default color.
        var colorId = getNEcatColors(record.leqMean)
        if (record.leqMean > 0) {
            findViewById<TextView>(R.id.first_measure).text = compare_info.split(";")[0]
            findViewById<TextView>(R.id.first_measure).setTextColor(NE_COLORS[colorId])
            } else {findViewById<TextView>(R.id.first_measure).text = ""}
        colorId = getNEcatColors(record_for_compare.leqMean)
        if (record_for_compare.leqMean > 0) {
        findViewById<TextView>(R.id.last_measure).text = compare_info.split(";")[1]
        findViewById<TextView>(R.id.last_measure).setTextColor(NE_COLORS[colorId])
        } else {findViewById<TextView>(R.id.last_measure).text = ""}
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_result, menu)
        return true
    }

    /**
     * The y-axis is fixed to 40–100, zoom by pinch and double tap is off, and only the left axis
     * is shown.
     */
    fun initSpectrumChart() {
        sChart.setPinchZoom(false)
        sChart.setDoubleTapToZoomEnabled(false)
        sChart.setDrawBarShadow(false)
        sChart.setDescription("")

        // scaling can now only be done on x- and y-axis separately
        sChart.setPinchZoom(false)

        sChart.setDrawGridBackground(false)

        // Tapping highlights a bar, which is what makes FreqValueFormater print its value.
        sChart.setHighlightPerTapEnabled(true)
        sChart.setHighlightPerDragEnabled(false)

        // draw the "highlight arrow" for each highlighted bar
        sChart.setDrawHighlightArrow(true)
        sChart.setDrawValueAboveBar(true)

        val xl = sChart.xAxis
        xl.position = XAxis.XAxisPosition.BOTTOM
        xl.setDrawAxisLine(true)
        xl.setDrawGridLines(false)
        xl.labelRotationAngle = -90f
        xl.setDrawLabels(true)
        xl.textColor = Color.WHITE
        // Skipping no labels means both slots of a band get one, the odd slot's being blank, so
        // each band name sits under the first record's bar.
        xl.setLabelsToSkip(0)

        val leftAxis = sChart.axisLeft
        leftAxis.setDrawAxisLine(true)
        leftAxis.setDrawGridLines(true)
        leftAxis.axisMaxValue = 100f
        leftAxis.axisMinValue = 40f
        leftAxis.textColor = Color.WHITE
        leftAxis.gridColor = Color.WHITE

        val rightAxis = sChart.axisRight
        rightAxis.isEnabled = false
    }

    private fun setDataS() {
        // The bands of both records, each once and from low to high.
        val bands = (freqs_first + freqs).distinct().sorted()
        // Two x labels per band, the band name then a blank, matching the two bars per band built
        // below.
        val xVals = ArrayList<String>()
        for (f in bands) {
            xVals.add(Spectrogram.formatFrequency(f))
            xVals.add("")
        }

        // Bars alternate between the first and the compared measurement
        val yVals1 = ArrayList<BarEntry>()
        for (i in bands.indices) {
            // For example, freqs_first [125, 250] and freqs [250, 500] give bands [125, 250, 500]
            // and bars at x 0 to 5; at band 500, indexOf on freqs_first is -1, so getOrElse falls
            // back to 0f.
            val floatVal_first = splHistogram_first.getOrElse(freqs_first.indexOf(bands[i])) { 0f }
            // Even x slots hold the first record and odd slots hold the compared record; a band
            // that a record did not store reads 0 on its side.
            yVals1.add(BarEntry(floatVal_first, i * 2))
            val floatVal = splHistogram.getOrElse(freqs.indexOf(bands[i])) { 0f }
            yVals1.add(BarEntry(floatVal, i * 2 + 1))
        }

        val set = BarDataSet(yVals1, "DataSet")
        set.valueTextColor = Color.WHITE
        // The library colors a bar by its position in the list modulo the twelve colors, so even
        // slots get blue and odd slots orange, darker for three bands and then lighter for three,
        // repeating every six bands.
        set.setColors(intArrayOf(
                Color.rgb(0, 128, 255), Color.rgb(194, 100, 0),
                Color.rgb(0, 128, 255), Color.rgb(194, 100, 0),
                Color.rgb(0, 128, 255), Color.rgb(194, 100, 0),
                Color.rgb(102, 178, 255), Color.rgb(242, 150, 13),
                Color.rgb(102, 178, 255), Color.rgb(242, 150, 13),
                Color.rgb(102, 178, 255), Color.rgb(242, 150, 13)))
        val dataSets = ArrayList<BarDataSet>()
        dataSets.add(set)

        val data = BarData(xVals, dataSets)
        data.setValueTextSize(10f)
        // Values are printed only for highlighted bars.
        data.setValueFormatter(FreqValueFormater(sChart))
        sChart.data = data
        sChart.invalidate()
    }

    private class ReadRecordsProgression(private val activity: AppCompatActivity) : MeasurementManager.ProgressionCallBack, View.OnClickListener {
        private var beginReadRecords: Long = 0
        internal var recordCount = 0
        /**
         * Rows read so far, counted only while handleProgression is true.
         */
        internal var record = 0
        internal var progressView: View
        internal var progressBar: ProgressBar
        internal var button: Button
        internal var handleProgression = false
        internal var lastProgress = 0
        internal var canceled = AtomicBoolean(false)

        init {
            progressView = activity.findViewById(R.id.result_progress_layout)
            progressBar = activity.findViewById(R.id.result_progress_control)
            button = activity.findViewById(R.id.result_progress_cancel)
            // Each new instance replaces the button's listener, so a tap cancels only the pass
            // that is reading at that moment.
            button.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            canceled.set(true)
        }

        override fun onCreateCursor(recordCount: Int) {
            this.recordCount = recordCount
            beginReadRecords = System.currentTimeMillis()
            // Progress is shown only for more than 100 rows; smaller reads leave handleProgression
            // false, and onCursorNext then only checks cancellation.
            if (recordCount > MINIMAL_RECORD_DISPLAY_PROGRESS) {
                activity.runOnUiThread {
                    progressBar.progress = 0
                    progressView.visibility = View.VISIBLE
                }
                handleProgression = true
            }
        }

        override fun onCursorNext(): Boolean {
            if (handleProgression) {
                record++
                val newProgression = (record / recordCount.toDouble() * 100).toInt()
                // only refresh the progress bar by steps of 5%
                if (newProgression / 5 != lastProgress / 5) {
                    activity.runOnUiThread {
                        if (Build.VERSION.SDK_INT >= 24) {
                            progressBar.setProgress(newProgression, true)
                        } else {
                            progressBar.setProgress(newProgression)
                        }
                    }
                    lastProgress = newProgression
                }
            }
            // Answers false once the cancel button has been tapped, telling the read loop to stop.
            return !canceled.get()
        }

        override fun onDeleteCursor() {
            // Hides the progress layout on the UI thread, since the callbacks may come from the
            // reading thread.
            activity.runOnUiThread { progressView.visibility = View.GONE }
        }

        companion object {
            private val MINIMAL_RECORD_DISPLAY_PROGRESS = 100
        }
    }

    private class FreqValueFormater(private val sChart: BarChart) : ValueFormatter {

        override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler): String {
            if (!sChart.valuesToHighlight()) {
                return ""
            }
            // Every bar has its own x index, so only the tapped bar, not its partner in the same
            // band, shows a label such as "62.3 dB(A)" in the default locale.
            for (h in sChart.getHighlighted()) {
                if (h.xIndex == entry.xIndex) {
                    return String.format(Locale.getDefault(), "%.1f dB(A)", value)
                }
            }
            return ""
        }
    }


    class LoadMeasurements(private val activity: Compare) : Runnable {

        override fun run() {
            // Load stored Leq values
            val freq:   MutableList<Int> = ArrayList()


            val bandsLeq: MutableList<Array<Float>> = ArrayList()

            // getRecordLeqs fills freq and bandsLeq; the code below uses freq as the band list and
            // each bandsLeq array as one row of levels, indexed by band.
            activity.measurementManager.getRecordLeqs(activity.record.id, freq, bandsLeq, ReadRecordsProgression(activity))

            val countFrequency = freq.size

            val stats = arrayOfNulls<LeqStats>(countFrequency)

            for (i in 0 until countFrequency) {
                stats[i] = LeqStats()
            }
            for (leq in bandsLeq) {
                var globalEnergy = 0.0
                var freqIndex = 0
                for (aBLeq in leq) {
                    val value = aBLeq.toFloat()
                    val stat = stats[freqIndex]
                    stat?.addLeq(value.toDouble())
                    // Levels are summed as energies: two bands at 60 dB give 10^6 + 10^6 = 2·10^6,
                    // and 10·log10 of that is about 63.0 dB, the row's overall level.
                    globalEnergy += 10.0.pow((value / 10).toDouble())
                    freqIndex++
                }
                activity.leqStats.addLeq(10 * log10(globalEnergy))
            }
            // Compute statistics
            activity.splHistogram = ArrayList(countFrequency)
            run {
                for (frequencyIndex in 0 until countFrequency) {
                    val stat = stats[frequencyIndex]
                    // A record with id 0 yields a flat row of zeros, one per band; the chart
                    // gives it no bands of its own, so its side reads 0.
                    if (activity.record.id==0) {
                        activity.splHistogram.add(0f)
                    } else {
                        // Each band's value is the mean its LeqStats computed over all rows.
                        activity.splHistogram.add(stat!!.leqMean.toFloat())
                    }
                }
            }


            // First pass done: keep its values and load the record to compare with
            val recordFreqs = if (activity.record.id == 0) listOf() else freq.toList()
            if (!activity.secondMeasure) {
                activity.freqs_first = recordFreqs
                activity.secondMeasure = true
                activity.splHistogram_first = ArrayList(countFrequency)
                var counter = 0
                for (l in 0 until activity.splHistogram.size) {
                    activity.splHistogram_first.add(activity.splHistogram[counter])
                    counter++
                }
                // Swapping record makes the rescheduled run read the compared record with the same
                // code.
                activity.record = activity.record_for_compare
                // The second pass is a new background task, started only after the first pass has
                // stored its results.
                AsyncTask.execute(LoadMeasurements(activity))
                } else {
                    activity.freqs = recordFreqs
                    // Resetting the flag lets a later load start again with the first record's
                    // pass.
                    activity.secondMeasure = false
                    // Chart changes must happen on the UI thread, so drawing is posted there after
                    // both band lists and histograms are set.
                    activity.runOnUiThread {
                        activity.setDataS()
                        if (null != activity.sChart) {
                            activity.sChart.animateXY(1500, 1500)
                        }
                    }
                }
        }
    }
    companion object {
        /**
         * Intent extra key for the id of the record to compare with; onCreate reads it next to
         * RESULTS_RECORD_ID.
         */
        @JvmStatic
        val FOR_COMPARE_RECORD_ID = "FOR_COMPARE_RECORD_ID"
    }
}
