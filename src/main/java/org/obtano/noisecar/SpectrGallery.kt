/*
 * Shows a gallery of saved spectrogram image files for one or more measurement records. onCreate
 * reads the record ids from the intent and fills a header through setInfo. It then scans the app's
 * files directory for spectrogram files whose names carry a selected record id, sorts them with
 * viewSortBy, and adds one image row per file. The companion functions parse fields out of a file
 * name by splitting on marker characters, and return 0 or an empty string when the markers they
 * check for are absent. subtestName and printedFrequencyLegend carry state from one loop pass to
 * the next, so the rows depend on the sorted order.
 */
package org.obtano.noisecar

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Storage

/**
 * Spectrogram images gallery
 *
 */
class SpectrGallery : MainActivity() {

    val activity = this

    lateinit var record: Storage.Record
    /**
     * Name of the previously added sub-test; it is empty before the first row, so no separator
     * goes above the first image.
     */
    var subtestName = ""
    /**
     * Becomes true after a file whose name contains " 99" is shown; from then on, later rows get
     * no bitmap.
     */
    private var printedFrequencyLegend = false
    /**
     * The position of an id in this list gives the 1-based number printed beside each image.
     */
    var selectedRecordIds: List<Int> = listOf()
    lateinit var measurementManager: MeasurementManager


    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        val recordId = intent.getIntExtra("RESULTS_RECORD_ID", -1)
        val selectedRecordIdsString = intent.getStringExtra("selectedRecordIds")
        // With no "selectedRecordIds" extra, only the result record is shown, and its id is -1 if
        // that extra is also missing. Otherwise "5,2,9" becomes [2, 5, 9], and a non-numeric entry
        // makes parseInt throw.
        if (selectedRecordIdsString == null) {
            selectedRecordIds += recordId
        } else {
            selectedRecordIds = selectedRecordIdsString.split(",").map {
                Integer.parseInt(it)
            }.sortedBy { it }
        }
        measurementManager = MeasurementManager(applicationContext)
        val record: Storage.Record = measurementManager.getRecord(recordId)
        title = "${record.noisePartyTag} Window"

        val mainLayout = this.findViewById(R.id.mainLayout) as LinearLayout

        val separatorWidth = SpectrogramSave.WIDTH_RECTANGLE / SpectrogramSave.LINE_THICKNESS

        setInfo()

        // Add byte image into gallery
        val files = File(filesDir.absolutePath).listFiles()

        val subTestList = ArrayList<File>()
        for (file in files) {
            // The prefix is SPECTROGRAM_FILE_NAME with "__" removed. A name without "#" parses to
            // record id 0.
            if (file!!.name.startsWith(SpectrogramSave.SPECTROGRAM_FILE_NAME.replace("__", ""))
                && selectedRecordIds.contains(subtestRecordId(file))
            ) {
                subTestList.add(file)
            }
        }

        // A separator is drawn only when the sub-test name differs from that of the file just
        // before it in this sorted order.
        for (subTest in subTestList.sortedWith(viewSortBy())) {
            // Add separator between records
            if (subtestName.isNotEmpty() && subtestName != subTestName(subTest) ) {
                addSeparator(mainLayout, -1, separatorWidth / 2)
            }

            val imageLayout = LayoutInflater.from(this)
                .inflate(R.layout.subtest_latout, null) as LinearLayout
            mainLayout.addView(imageLayout)

            val rednoiseImage = imageLayout.findViewById(R.id.rednoise_image) as ImageView
            if (!printedFrequencyLegend) {
                rednoiseImage.setImageBitmap(BitmapFactory.decodeFile(subTest.path))
            }

            // Files named with " 99" get no number label and turn off bitmaps for the rows that
            // follow.
            if (subTest.name.contains(" 99")) {
                printedFrequencyLegend = true
            } else {
                val textView = imageLayout.findViewById(R.id.test_number) as TextView
                // For ids [2, 5, 9], a file of record 9 is labelled "3".
                textView.text = (selectedRecordIds.indexOf(subtestRecordId(subTest)) + 1).toString()
                textView.textSize = 30F
            }
            subtestName = subTestName(subTest)
        }
    }

    @SuppressLint("InflateParams")
    private fun addSeparator(mainLayout: LinearLayout, color: Int, width: Int = 0) {

        val rectView = LayoutInflater.from(this)
            .inflate(R.layout.rectangle_view, null)
        mainLayout.addView(rectView)
        // The view was inflated with a null root, so it has layout params only after addView gives
        // it defaults from the parent; setting the width earlier would hit null.
        rectView.layoutParams.width = width
        rectView.setBackgroundColor(color)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(applicationContext, MeasurementActivity::class.java)
        // CLEAR_TOP brings an existing MeasurementActivity forward and clears the activities above
        // it in the stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    companion object {
        internal fun subTestWidth(it: File): Int {
            val name = it?.name
            var result = 0
            if (name?.contains("@") == true &&
                name.contains("-")
            ) {
                // For "x@a-120.png", the width is the text after the "-" that follows "@", up to
                // the dot: 120.
                result = Integer.parseInt(name.split("@")[1].split("-")[1].split(".")[0])
            }

            return result
        }

        internal fun subTestName(it: File): String {
            val name = it?.name
            var result = ""
            if (name?.contains("_") == true &&
                name.contains("-")
            ) {
                // With "&", the name is the text between "&" and the next "-"; otherwise it is the
                // text between "_ " (underscore and space) and the next "-".
                result = if (name.contains("&")) {
                    name.split("&")[1].split("-")[0]
                } else {
                    name.split("_ ")[1].split("-")[0]
                }
            }

            return result
        }

        internal fun subtestRecordId(it: File): Int {
            val name = it?.name
            var result = 0
            if (name?.contains("#") == true &&
                name.contains("_")
            ) {
                // For "spec#12_ a-3.png", the record id is 12.
                result = Integer.parseInt(name.split("#")[1].split("_ ")[0])
            }

            return result
        }

        internal fun subTestNumber(it: File): String {
            val name = it?.name
            var result = ""
            if (name?.contains("_") == true &&
                name.contains("-")
            ) {
                result = subTestName(it).split(".")[0]
            }

            return result
        }

        internal fun subTestState(it: File): String {
            val name = it?.name
            var result = ""
            if (name?.contains("_") == true &&
                name.contains("&")
            ) {
                // The state is the text between the first "_" and the first "&".
                result = name.split("&")[0].split("_")[1]
            }

            return result
        }

        internal fun subtesChain(it: File): Int {
            val name = it?.name
            var result = 0
            if (name?.contains("@") == true) {
                if (name.contains("^")) {
                    // The chain is the number between "^" and the next "@".
                    result = Integer.parseInt(name.split("^")[1].split("@")[0])
                }
            }

            return result
        }

        internal fun subtesSpeed(it: File): Int {
            val name = it?.name
            var result = 0
            if (name?.contains("^") == true &&
                name.contains("-")
            ) {
                // The speed is the number between the first "-" and the next "^".
                result = Integer.parseInt(name.split("-")[1].split("^")[0])
            }

            return result
        }

        /**
         * Keys are compared in turn, and later keys only break ties. String keys sort as text, so
         * sub-test "10" comes before "9".
         */
        internal fun viewSortBy(): Comparator<File> {
            return compareBy(
                { subTestNumber(it) },
                { subTestState(it) },
                { subtesSpeed(it) },
                { it.name.split("_")[0] },
                { subtesChain(it) },
            )
        }

    }

    fun setInfo() {
        val getPlace = GetPlace().setActivity(this@SpectrGallery)

        val layout: LinearLayout = findViewById(R.id.info_layout)
        // Adds one coloured text line per selected record, in list order.
        for (subTest_id in selectedRecordIds) {
            val date = LayoutInflater.from(activity)
                .inflate(R.layout.title_view, null) as TextView
            layout.addView(date)

            val subtestRecord = MeasurementManager(this).getRecord(subTest_id)
            date.text = getPlace.getInfo(subtestRecord)

            val record: Storage.Record = measurementManager.getRecord(subTest_id)

            // The colour comes from the record's mean Leq, mapped to an index into NE_COLORS.
            val necatColor = MainActivity.getNEcatColors(record.leqMean)
            date.setTextColor(MainActivity.NE_COLORS[necatColor])
        }
    }
}
