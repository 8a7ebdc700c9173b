/*
 * Fills an HTML report page in a WebView with one or more noise test records, and can print that
 * page to a PDF. invoke must run first: it reads the record ids, compare flag, names and temp
 * directory from the launching Intent. setReport then loads user, car, result, spectrogram, photo
 * and solution data through MeasurementUploadPGSql and pushes each piece into a page element by id
 * with evaluateJavascript. Within setReport, getInfo fills testPhotos, test_company and the saved
 * spectrogram files, so setSpectrImages and setFotos must run after the tests loop. savePdf prints
 * the finished page into tempDir and opens the result.
 */
package org.obtano.noisecar

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.webviewtopdf.PdfView

import org.json.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.math.roundToInt

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.Storage
import org.obtano.noisecapture.ViewHtmlPage

open class ReportHtml {

    internal lateinit var activity: ViewHtmlPage
    /**
     * True when the two record ids from the Intent differ; it selects the two-test table layout
     * and the ".Compare" PDF suffix.
     */
    private var compare: Boolean = false
    private lateinit var measurementUploadPGSql: MeasurementUploadPGSql
    var recordPG_id = 0
    var recordPG_id_for_compare = 0
    private var testWriteDate: Date? = null
    var current_user_mail = ""
    var current_user_car = ""
    private var testName = ""
    private var compareInfo = ""
    private var compareCar = ""
    protected var tempDir = ""
    private var test_company = ""
    private var testPhotos: List<String> = ArrayList()
    private var testSolutionTags: List<String> = ArrayList()
    var selectedRecordIds = emptyList<Int>()
    /**
     * File-name prefix shared by spectrogram images written in saveSpectrImages and those listed
     * and deleted in setReport and setSpectrImages.
     */
    val startFile = SpectrogramSave.SPECTROGRAM_FILE_NAME.replace("__", "")
    /**
     * These three hold the group of the previous image while setSpectrImages walks the sorted
     * files, so a change of group can be detected.
     */
    var subtestName = ""
    var subTestNumber = ""
    var subtestState = ""

    val FILE_FREQUENCY_LEGEND_NAME = "frequency_legend.png"
    /**
     * Left and right margin, in pixels, around each spectrogram image block.
     */
    val WIDTH_DELIMITER = 5
    val HTML_PAGE_WIDTH = 1900

    /**
     * Extras are read only when the activity URL contains "report"; otherwise the ids stay 0 and
     * selectedRecordIds stays empty. SELECTED_RECORDS is a comma-separated list such as "7,3" that
     * becomes [3, 7], and a non-numeric item throws NumberFormatException. Without that extra the
     * single record recordPG_id is used. Returns this so setReport can be chained.
     */
    open fun invoke(
        activity: ViewHtmlPage
    ) : ReportHtml {
        this.activity = activity
        current_user_mail = MainActivity.current_user_mail
        current_user_car = activity.current_user_car
        activity.intent?.apply {
            if (activity.url.contains("report")) {
                this.also {
                    recordPG_id = getIntExtra("RESULTS_RECORD_ID", 0)
                    recordPG_id_for_compare = getIntExtra(CompareUser.FOR_COMPARE_RECORD_ID, 0)
                    testName = getStringExtra(CompareUser.TEST_NAME) ?: ""
                    compareInfo = getStringExtra(CompareUser.COMPARE_INFO) ?: ""
                    compareCar = getStringExtra(CompareUser.COMPARE_CAR) ?: ""
                    tempDir = getStringExtra(CompareUser.TEMP_DIR) ?: ""
                    compare = recordPG_id != recordPG_id_for_compare

                    val rgxStr = getStringExtra(CompareUser.SELECTED_RECORDS)
                    if (rgxStr == null) selectedRecordIds += recordPG_id
                    else selectedRecordIds = rgxStr.split(",").map { it.toInt() }.sortedBy { it }
                }
            }
        }
        // An empty TEMP_DIR falls back to the cache directory, where images and the PDF are then
        // written.
        if (tempDir == "") {
            tempDir = activity.cacheDir.absolutePath
        }
        return this
    }

    open fun setReport(webView: WebView) : ReportHtml {

        //-------------Date---------------
        setId(
            webView, "data", SimpleDateFormat(
                "dd.MM.yyyy",
                Locale.getDefault()
            ).format(Date())
        )

        measurementUploadPGSql = MeasurementUploadPGSql(activity, MainActivity.remoteConfig)
        // Each company entry is split at ";" into name and contact, so it needs at least two
        // fields. Contacts stored as the text "null" are dropped, and a repeated name keeps its
        // last contact.
        val company_user_user = measurementUploadPGSql.listCompanys
            .map { it.split(";") }
            .map { Pair(it[0], it[1]) }
            .toMap()
            .filter { it.value != "null" }

        //------User-----------
        val user = measurementUploadPGSql.getPGUser(current_user_mail)!!
        setId(webView, "client", user.person_name)
        setId(webView, "country", user.country)
        setId(webView, "client_phone", user.phone)
        setId(webView, "client_mail", user.user_mail)

        //-------User Car----------
        val usercar = measurementUploadPGSql.getPGUserCars("'$current_user_mail'") // only current user cars
        var car_plate = ""
        var car_year = ""
        var car = ""

        // The plate is the text before the first "/" of the current car. If several cars share the
        // plate, the last match supplies the year and model. With an empty plate the car fields
        // are left untouched.
        current_user_car.split("/")[0].apply {
            if (this != "") {
                car_plate = this
                usercar.forEach {
                    if (it.car_plate == car_plate) {
                        car_year = it.car_manuf_year.toString()
                        car = it.car_brand + " " + it.car_model
                    }
                }

                setId(webView, "car_plate", car_plate)
                setId(webView, "car_year", car_year)
                setId(webView, "car", car)
            }
        }

        //-----table result-----------
        val testRecordResults = ArrayList<MeasurementUploadPGSql.AreaLeq>()
        // Fills testRecordResults with per-area levels for both records; leq1 and leq2 are used
        // below as the two tests.
        measurementUploadPGSql.getRecordCommon(recordPG_id_for_compare, recordPG_id, testRecordResults, null)

        // A single-test report hides every element that belongs to the second test.
        if (!compare) {
            setId(webView, "title_report", "Test report")
            hideId("test2_info")
            hideId("table1_test2")
            hideId("table1_diff")
            hideId("solution_test2")
            hideId("title_test2_spectr")
        }

        if ( CompareUser.trafficDelta != 0.0F) setId(webView, "table1_test2", "Test2(dBA)")

        val tableresult = StringBuilder()
        testRecordResults.forEach {
            // Both templates take four arguments. The single-test template puts the second level
            // and the difference inside HTML comments, so only area and leq1 show. A level of 0
            // prints as an empty cell, and the difference is blank if either level is 0.
            tableresult.append(String.format(
                if (compare)
                    "<tr> <td style='text-align: left;'> %s </td> <td> %s </td> <td> %s </td> <td style='color:" + diffColor(it) + "'> %s </td></tr>"
                else
                    "<tr> <td style='text-align: left;'> %s </td><!--%s --> <td> %s </td><!--%s  --> </tr>",
                    it.area,
                    if (it.leq2 == 0.0F) "" else String.format("%.1f", it.leq2),
                    if (it.leq1 == 0.0F) "" else String.format("%.1f", it.leq1),
                    if (it.leq1 == 0.0F || it.leq2 == 0.0F) ""
                    else String.format("%s", CompareUser.difProcent(it.leq2, it.leq1))
            ))
        }

        setId(webView, "table1", tableresult.toString())

        //----test name-------
        setId(webView, "test_name", testName.trim().split(" ").dropLast(1).joinToString(" ") )

        //-- delete old images for many compares
        SpectrogramSave.deleteFiles(activity.cacheDir, startFile)
        // Old spectrogram and photo files are removed before getInfo writes this report's files,
        // so an earlier comparison's images are not shown again.
        SpectrogramSave.deleteFiles(activity.cacheDir, "photo_test" )


        //------tests----------
        val tests = StringBuilder()

        // Each getInfo call also sets test_company and collects photos and spectrograms. The
        // dealer fields below therefore show the company of the last record, which has the highest
        // id.
        selectedRecordIds.sortedBy { it }.apply {
            forEachIndexed { index, i ->
                tests.append(getInfo(i, index))
            }
        }

        setId(webView, "test1", tests.toString().replace("\n", " "))

        setId(webView, "dealer_company", test_company)
        if (company_user_user.containsKey(test_company)) {
            setId(webView, "dealer_contact", company_user_user[test_company])
        }

        //-------G chart--------------
        setIdSrc(
            webView,
            "commonChart",
            String.format("file://%s/%s-%d-%d.png", tempDir, "commonChart", recordPG_id_for_compare, recordPG_id )
        )

        //--------SpectralView------

        setSpectrImages(webView)

        // Must follow the tests loop, because getInfo fills testPhotos.
        setFotos(webView)


        //----solutions-----
        val solution = activity.resources.getStringArray(R.array.tags)
        val solutionTagStr = StringBuilder()
        // Header has Id and Name columns, then one numbered column per selected test: 1, 2, …
        solutionTagStr.append("<th>Id</th><th>Name</th>")
        for (element in selectedRecordIds.indices) {
            solutionTagStr.append("<th>${element+1}</th>")
        }
        setId(
            webView,
            "solutionTitle",
            solutionTagStr.toString()
        )
        val map_solutions = HashMap<Int, ArrayList<String>>()
        selectedRecordIds.forEach {

            // A missing record throws here through !!. Tags are looked up by plate and write date,
            // as in getInfo.
            val record = measurementUploadPGSql.getPGRecord(it, null)!!
            val soltag = measurementUploadPGSql.getSolutionTags(record.car_plate, record.write_date)
            map_solutions[it] = soltag
        }

        val tableSolstr = StringBuilder()
        // only tags with an id above 18 are listed as solutions
        Storage.TAGS_INFO.forEach{
            if (it.id > 18) {
                // Tag names are upper-cased with "SOL_" removed before matching a record's tag
                // list. The shown Id is offset by 18, so tag 21 appears as 3, while the label is
                // read from R.array.tags at the raw id.
                val name = it.name.uppercase(Locale.getDefault()).replace("SOL_", "")
                val tableRow = StringBuilder()
                tableRow.append(
                    "<tr style='text-align: center;'> " + "<td> ${it.id - 18}" +
                            " </td>" + "<td style='text-align: left;'> ${solution[it.id]}" +
                            " </td>"
                )
                selectedRecordIds.forEach {
                    tableRow.append("<td> ${if (map_solutions[it]!!.contains(name)) "+" else ""}  </td>")
                }
                // keep the row only if at least one test has this solution
                if (tableRow.contains("+")) {
                    // The closing </tr> is added here because the row is built open so per-test
                    // cells can be appended.
                    tableSolstr.append("$tableRow</tr>")
                }

            }
        }

        setId(webView, "solutionTags", tableSolstr.toString())

        // With no matching solution in any test, both solution sections are hidden.
        if (tableSolstr.isEmpty()) {
            hideId("solutions")
            hideId("solutionTable")
        }

        return this
    }


    /**
     * Entries holding INFO_DELIMITER carry image data before it and a file name after it. The
     * "#<subtest record id>_" part of that name is replaced by the test number padded to two
     * characters, "_", the record's solution-tag count and "&". For example, the first test with 3
     * tags gives " 1_3&". Other entries are written as startFile + test number + "_" + index +
     * ".png". The record and its tags are fetched again for every image.
     */
    private fun saveSpectrImages(
        testSpectrImages: List<String>,
        numberTest: Int,
        record_id: Int
    ) {
        testSpectrImages.filter { it.isNotEmpty() }.forEachIndexed { index, s ->
            // Image data followed by its file name after the info delimiter
            if (s.contains(SpectrogramSave.INFO_DELIMITER)) {
                val fileName = s.split(SpectrogramSave.INFO_DELIMITER)[1]
                val record = measurementUploadPGSql.getPGRecord(record_id, null)!!
                val soltag = measurementUploadPGSql.getSolutionTags(record.car_plate, record.write_date).size
                val newfileName = fileName.replace(
                    "#${SpectrGallery.subtestRecordId(File(fileName))}_",
                    "${(numberTest + 1).toString().padStart(2)}_${soltag}&"
                )
                MeasurementUploadPGSql.decoder(
                    s.split(SpectrogramSave.INFO_DELIMITER)[0],
                    "$tempDir/$newfileName"
                )
            } else MeasurementUploadPGSql.decoder(
                s, "$tempDir/" +
                        "$startFile${numberTest + 1}" +
                        "_$index.png"
            )
        }
    }


    /**
     * The subtest trackers are reset here because this object can fill the page more than once.
     */
    private fun setSpectrImages(webView: WebView) {

        val textForHtml = StringBuilder()
        subtestName = ""
        subTestNumber = ""
        subtestState = ""

        // Spectrogram sections apply only to "RedNoise" tests. For those, the result table and
        // common chart are hidden instead.
        if (!testName.contains("RedNoise")) {
            hideId("title_test_spectr")
            hideId("title_test2_spectr")
        }
        else {
            hideId("table1_div")
            hideId("commonChart")

            // Reads images from the cache directory, not tempDir, and skips any file whose name
            // contains "99".
            var subtestIds = File(activity.cacheDir.absolutePath).listFiles()!!
                .filter { it.name.startsWith(startFile) && !it.name.contains("99") }

            // оставить только отличающиеся тесты только при сраваднии
            if (recordPG_id_for_compare != recordPG_id) {
                // When comparing, a file is kept only if another file has the same subtest number
                // but a different state, so subtests present in one state only are dropped.
                subtestIds = subtestIds.filter { file ->
                    subtestIds.any { (SpectrGallery.subTestNumber(it) == SpectrGallery.subTestNumber(file)) &&
                                    (SpectrGallery.subTestState(it) != SpectrGallery.subTestState(file)) }
                }
            }


            // сортировать по  suptestNumber и рисовать граф для одного теста
            subtestIds.
            sortedWith(SpectrGallery.viewSortBy())
                .forEach {
                    with(it) {
                        // imgChart runs before the trackers are updated, so it draws the chart of
                        // the group just finished. A new subtest number closes the row with a
                        // clearing div, adding the chart only in single-test mode. A change of
                        // state alone adds the chart in either mode.
                        when {
                            subTestNumber.isNotEmpty() && subTestNumber != SpectrGallery.subTestNumber(
                                it
                            ) ->
                                {
                                    textForHtml.append(
                                        "${if (recordPG_id_for_compare == recordPG_id) imgChart() else ""}<div style='clear:both;'>"
                                    )
                                }
                            subtestState.isNotEmpty() && subtestState != SpectrGallery.subTestState(
                                it
                            ) ->
                                { textForHtml.append(imgChart()) }

                        }
                    }

                    subtestName = SpectrGallery.subTestName(it)
                    subTestNumber = SpectrGallery.subTestNumber(it)
                    subtestState = SpectrGallery.subTestState(it)

                    insertImageFile(textForHtml, it, it.name)
                }

            // для последнего теста
            if (recordPG_id_for_compare == recordPG_id) {
                // The loop only emits a chart when a group ends, so the last group's chart is
                // added here.
                textForHtml.append(imgChart())
            }


            setId(webView,"SpectrImages", textForHtml.toString())
        }
    }


    /**
     * Uses the subTestNumber field, so the result depends on where the caller sits in the
     * setSpectrImages loop.
     */
    private fun imgChart() : String  {
        return "<img src='file://" + tempDir + "/" +CompareUser.subTestGraphName(subTestNumber) + ".png'" +
                " style='float:left;height: 300px;'/>"
    }

    private fun insertImageFile(
        innerHTML:StringBuilder,
        it: File,
        fileName: String
    ) {
            // The legend image is not floated. The caption is the text between startFile and the
            // first "_", so startFile + "3_0.png" gets "3". Names containing " 99" and the legend
            // get a line break instead.
            innerHTML.append(
                    "<div style='${if (!fileName.contains(FILE_FREQUENCY_LEGEND_NAME)) "float:left;" else ""}" +
                            "margin-left:${WIDTH_DELIMITER}px;margin-right:${WIDTH_DELIMITER}px'>" +
                            "<img src='file://$tempDir/$fileName'" + " "+
                            " style='height: 300px;'/> " +
                            "<div style='font-size:20px;text-align: center'> " +
                            (if (!it.name.contains(" 99") && !fileName.contains(FILE_FREQUENCY_LEGEND_NAME))
                                it.name.split("_")[0].split(startFile)[1]
                            else "<br/>") +
                            " </div>" +
                            "</div>"
            )
    }

    //---- all photos in one line
    private fun setFotos(webView: WebView) {
        val setPhotoinHtml = StringBuilder()
        var photoIndex = 0

        // Empty entries are skipped, and the pre-increment numbers files from 1: photo_test1.png,
        // photo_test2.png, …
        testPhotos.filter { it.isNotEmpty() }
            .forEach {
                MeasurementUploadPGSql.decoder(
                    it,
                    "$tempDir/photo_test${++photoIndex}.png"
                )

                setPhotoinHtml.append(
                    "<p style='text-align: center;color:blue;font-weight: bold;'>Photo Test$photoIndex</p>" +
                    "<img src='file://$tempDir/photo_test${photoIndex}.png' " +
                            " style='height: 700px;'/> "
                )
            }

        setId(webView, "photo_test1", setPhotoinHtml.toString() )
    }

    /**
     * The level difference is rounded before comparing, e.g. 60.0 - 65.0 = -5 gives red and 64.6 -
     * 60.0 = 4.6 rounds to 5 and gives blue. Values from -4 to 4 stay black.
     */
    private fun diffColor(sybtest: MeasurementUploadPGSql.AreaLeq) : String {
        return if ((sybtest.leq2 - sybtest.leq1).roundToInt() < -4) "red;font-weight: bold;"
        else if ((sybtest.leq2 - sybtest.leq1).roundToInt() > 4) "blue;font-weight: bold;"
                else "black;"
    }

    private fun getInfo(
        record_id: Int,
        index: Int
    ) : String {
        // Returns an empty string when the record is not found.
        var htmlText = ""
        measurementUploadPGSql.getPGRecord(
            record_id,
            null
        )?.also {
            testSolutionTags += measurementUploadPGSql.getSolutionTags(it.car_plate, it.write_date)

            // device from the bracketed part of the tag, with its two halves swapped
            val rgx = it.noiseparty_tag.split("(")[1].split(")")[0].trim().split("-").let {
                "${it[1]} (${it[0]})"
            }

            //---соурс объект
            var source = it.noiseparty_tag.split(" (")[0].split(" ")
                .drop(it.noiseparty_tag.split(" (")[0].split(" ").size - 1)[0].trim() // object

            // User-entered fields are HTML-encoded because the text is later inserted as
            // innerHTML. Empty fields drop their label.
            htmlText =
                "Test ${index+1}: ${if (it.info.isEmpty()) "" else TextUtils.htmlEncode(it.info)}, Mic: ${TextUtils.htmlEncode(rgx)}" +
                        " S: # $record_id" +
                        (if (source.trim().isEmpty() )  "" else "<BR/>Object: ${TextUtils.htmlEncode(source)};") +
                        (if (it.tags.trim().isEmpty()) "" else "Sources: ${TextUtils.htmlEncode(it.tags)}") +
                        (if (it.description.trim().isEmpty()) "" else "<BR/>Notes: ${TextUtils.htmlEncode(it.description)}") +
                        "<BR/>"

            // Overwritten on each call, so the last processed record wins.
            test_company = it.company ?: ""
            testWriteDate = it.write_date

            measurementUploadPGSql.getPhotoStr(it.photo_id).also {
                // With IMAGE_DELIMITER, the first part is the photo and the rest are spectrogram
                // images saved under this test's number. Without it, the whole string is a photo.
                if (it.contains(SpectrogramSave.IMAGE_DELIMITER)) {
                    val testImages = it.split(SpectrogramSave.IMAGE_DELIMITER)
                    testPhotos += testImages.first()
                    saveSpectrImages(
                        testImages.drop(1),
                        index,
                        record_id
                    )
                }
                else testPhotos += it
            }

        }
        return htmlText
    }


    private fun hideId(htmlId: String) {
        // Runs on the activity's WebView rather than one passed in, so setReport's webView
        // argument must be that same view.
        activity.webView.evaluateJavascript("document.getElementById('$htmlId').style.display = 'none'",null)
    }

    protected fun setId(webView: WebView, htmlId: String, innerHTML: String?) {
        // JSONObject.quote turns the value into a JavaScript string literal, escaping quotes and
        // line breaks. A null value becomes the text "null".
        webView.evaluateJavascript(
            "document.getElementById('$htmlId').innerHTML = ${JSONObject.quote(innerHTML.toString())}",
            null
        )
    }

    private fun setIdSrc (webView: WebView, htmlId: String, src : String) {
        // The src is placed between double quotes without escaping, so it must not contain a
        // double quote.
        webView.evaluateJavascript(
            "document.getElementById('$htmlId').src = \"${src}\"",
            null
        )
    }

    /**
     * The dialog stays up until the print callback reports success or failure.
     */
    fun savePdf() {
        val (mFile, name) = fileName()

        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Please wait")
        progressDialog.show()
        PdfView.createWebPrintJob(
            activity,
            activity.webView,
            mFile,
            name,
            object : PdfView.Callback {
                override fun success(path: String) {
                    val viewFile = Intent(Intent.ACTION_VIEW)
                    // The viewer app reads the PDF through a content URI, so it needs the read
                    // grant.
                    viewFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    viewFile.setDataAndType(
                        FileProvider.getUriForFile(
                            activity,
                            "org.obtano.noisecar.fileprovider",
                            File(path)
                        ),
                        "application/pdf"
                    )
                    // Without an app that can view PDFs, the exception is printed and the PDF
                    // stays in tempDir.
                    try {
                        progressDialog.dismiss()
                        activity.startActivity(viewFile)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }

                override fun failure() {
                    progressDialog.dismiss()
                }
            })
    }

    /**
     * Generate PDF directory and name
     */
    protected open fun fileName() : Pair<File, String> {
        // The name is the compare car with "/" turned into "-", the test name, and the first 16
        // characters of the second " - " part of the second ";" field of compareInfo. Any missing
        // part or a shorter text throws, and the name falls back to "Report <testName>".
        val name = try {
            "${compareCar.replace("/","-") }-" +
                    "$testName-" +
                    compareInfo.split(";")[1].split(" - ")[1].substring(0,16)
        }
        catch (e : Exception) {
            String.format("Report %s", testName)
        }

        // The suffix is ".Report" for a single test and ".Compare" otherwise, and the file goes in
        // tempDir.
        return Pair(File(tempDir), "$name${if (!compare) ".Report" else ".Compare"}.pdf")
    }

}
