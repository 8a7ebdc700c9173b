/*
 * Builds an HTML report that lists the materials and solutions chosen for a user's car, and fills
 * it into a WebView page. The invoke operator reads the selection from the activity's intent and
 * converts the localized solution names to English. setReport then reads the rows in
 * GetLogin.newItems and writes material totals, solution rows, the date and two QR images into the
 * page. fileName names the PDF that goes into the same cache directory. setReport and fileName
 * need invoke to have run on a report url first, because userCar is lateinit.
 */
package org.obtano.noisecar

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import net.glxn.qrgen.android.QRCode
import org.obtano.noisecapture.ViewHtmlPage
import org.obtano.noisecar.SolutionData.Companion.CAR_TYPE
import org.obtano.noisecar.SolutionData.Companion.MADE_EARLIER
import org.obtano.noisecar.SolutionData.Companion.SOLUTIONS_NAME
import org.obtano.noisecar.SolutionData.Companion.TYPE_CAR_FOR_CALC_SOLUTIONS
import org.obtano.noisecar.SolutionData.Companion.USER_CAR
import org.obtano.noisecar.Utils.Companion.isDigit

class SolutionsHtml : ReportHtml(){

    /**
     * One selected row of solutions_material: the solution, its material and the quantity read
     * from the column for the chosen car type.
     */
    data class SolutionsMaterial (val solution:String, val material: String, val qtyByType: Int)
    /**
     * One row of materials_shit; a weight or qtyShit field that is empty or not numeric becomes 0.
     */
    data class MaterialsShit (val material: String, val weight: Int, val qtyShit: Int)

    private lateinit var userCar: MeasurementUploadPGSql.UserCar
    /**
     * solutionsName holds the English names used for matching, while solutionsNameCurrent keeps
     * the semicolon-joined localized string shown in the report.
     */
    private var solutionsName: List<String> = emptyList()
    private var solutionsNameCurrent: String = ""
    private var carTypeCode: String = ""
    private var made_earlier: List<String> = emptyList()

    override operator fun invoke(activity: ViewHtmlPage): SolutionsHtml {
        this.activity = activity
        activity.intent?.let { intent ->
            if (activity.url.contains("report")) {
                // Double spaces are replaced so that names compare equal to the tag strings, which
                // get the same replacement below.
                solutionsNameCurrent = (intent.getStringExtra(SOLUTIONS_NAME) ?: "").replace("  ", " ")
                carTypeCode = intent.getStringExtra(CAR_TYPE) ?: ""
                made_earlier = (intent.getStringExtra(MADE_EARLIER) ?: "").split(";").filter { it != "" }
                // Gson parses the car extra from JSON into a UserCar.
                userCar = GetLogin.gson.fromJson(intent.getStringExtra(USER_CAR), MeasurementUploadPGSql.UserCar::class.java)

                // QR images and the PDF are written here.
                tempDir = activity.cacheDir.absolutePath

                val enTags = getStringArrayByLocal(activity, R.array.tags, "en")
                val localeTags = activity.resources.getStringArray(R.array.tags).map { it.replace("  ", " ") }

                // Localized tag names map to English through the same index in both arrays,
                // because solutions_material rows are matched against English names; a name
                // that is not a tag, such as the empty one of no selection, is skipped.
                solutionsName = solutionsNameCurrent.split(";").mapNotNull { enTags.getOrNull(localeTags.indexOf(it))
                }
            }
        }
        return this
    }

    // Массив строк из ресурсов для указанной локали
    fun getStringArrayByLocal(context: Activity, id: Int, locale: String): Array<String> {
        // Reads the array from a context built on a copy of the configuration with the requested
        // locale, so the activity's own configuration and language stay unchanged.
        val res: Resources = context.resources

        val conf: Configuration = res.configuration
        val newConf = Configuration(conf)
        newConf.setLocale(Locale(locale))
        val newContext: Context = context.createConfigurationContext(newConf)
        val newRes: Resources = newContext.resources
        return newRes.getStringArray(id)
    }


    override fun setReport(webView: WebView): SolutionsHtml {
        setId(webView, "car_type", TextUtils.htmlEncode("$carTypeCode ${userCar.car_type}"))
        setId(webView, "car_info", TextUtils.htmlEncode(carInfo()))

        // Position of the car type code in the comma list. For example, with the list "A,B,C" and
        // code "B", n is 1 and the quantity comes from column 3.
        val n = TYPE_CAR_FOR_CALC_SOLUTIONS.split(",").indexOf(carTypeCode)

        // количество для типа автомобиля берётся из столбца 2 + n
        val solutionsMaterial = GetLogin.newItems!!.solutions_material.map { it.split(";").let {
                SolutionsMaterial(it[0].replace("  "," "), it[1].replace("  "," "),
                    if(it[2 + n].isNotEmpty() && isDigit(it[2 + n])) it[2 + n].toInt() else 0) }
        }.filter { it.qtyByType > 0 }

        // Columns are material, weight and qtyShit.
        val materialsShit = GetLogin.newItems!!.materials_shit.map {
                it.split(";").let { MaterialsShit(it[0].replace("  "," "),
                    if(it[1].isNotEmpty() && isDigit(it[1])) it[1].toInt() else 0,
                    if(it[2].isNotEmpty() && isDigit(it[2])) it[2].toInt() else 0) }
        }

        val sb = StringBuilder()

        var totalCost = 0.0f
        solutionsMaterial.filter {
            it.solution in solutionsName
        }.also{ sm ->

            sm.map { it.material }.distinct().sortedBy { it }.also { mt ->
                for (n in mt) {
                    // b sums the quantity over every selected solution using this material; shit
                    // and kg sum all materials_shit rows whose name matches, ignoring case.
                    val b = sm.filter { it.material == n }.sumOf { it.qtyByType }
                    val shit = materialsShit.filter { it.material.toUpperCase() == n.toUpperCase() }.sumOf { it.qtyShit }
                    val kg = materialsShit.filter { it.material.toUpperCase() == n.toUpperCase() }.sumOf { it.weight }
                    // Mass in kg, rounded to one decimal: quantity 7, weight 1500 and 4 per pack
                    // give 7*1500/4/1000 = 2.625, which times 10 rounds to 26, so 2.6.
                    // A material without a pack quantity has no packs and no mass.
                    val by = if (shit == 0) 0f else (b.toFloat() * kg / shit / 1000f * 10f).roundToInt() / 10.0f
                    // The columns are name, total quantity, whole packs and remainder. For
                    // example, b 7 and shit 4 give 1 and 3; when shit is 0 the row shows 0 packs
                    // and the whole quantity b as remainder.
                    sb.append("<tr style='text-align: center;'> <td style='text-align: left;'> ${TextUtils.htmlEncode(n)} </td>" +
                            " <td style='text-align: center;'> $b </td>" +
                            " <td style='text-align: center;'> ${if (shit == 0) 0 else b / shit} </td>" +
                            " <td style='text-align: center;'> ${if (shit == 0) b else b % shit} </td>" +
                            " <td style='text-align: right;'> $by </td> </tr>")
                    // The total is a sum of masses that were already rounded, so it can differ
                    // from a rounded sum of the exact masses.
                    totalCost += by
                }
            }
        }
        // Material and solution names are HTML-encoded before they are added to this table markup.
        setId(webView, "materialTags", sb.toString())
        sb.clear()

        (made_earlier + solutionsNameCurrent.split(";")).forEach { sol ->
            val current = sol in solutionsNameCurrent.split(";")
            // current tells whether the entry is one of the selected names. Entries not selected
            // are shown in blue as installed, and the rest get V.
            sb.append("<tr style='text-align: center;'> " +
                    "<td style='text-align: left;${if(!current) "color: #0066ff;" else ""}'> ${TextUtils.htmlEncode(sol)} </td>" +
                    "<td style='text-align: center;${if(!current) "color: #0066ff;" else ""}'> " +
                    "${if(current) "V" else "installed"} </td> </tr>")
        }
        // Earlier solutions are listed before the current selection.
        setId(webView, "solutionTags", sb.toString())

        setId(webView, "car_type_code", TextUtils.htmlEncode(carTypeCode))

        setId(webView, "total", totalCost.toString())
        setId(webView, "date", SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date()))

        // The PNG files must exist before the page loads the img tags below, which point to them
        // in tempDir.
        val urlQR1 = saveQR("http://vendor-one.example/products", "link1")
        val urlQR2 = saveQR("http://vendor-two.example", "link2")
        sb.clear()

        setId(webView, "bottom", sb.append("<td><a href='$urlQR1'>$urlQR1</a></td>" +
                "<td><img src='${tempDir}/link1.png' alt='VendorOne'/><td/>" +
                "<td><a href='$urlQR2'>$urlQR2</a></td>" +
                "<td><img src='${tempDir}/link2.png' alt='VendorTwo' /><td/>").toString())

        // The calc element is cleared.
        setId(webView, "calc", "")
        return this
    }

    /**
     * Writes the QR code of the url as a PNG named after nameQrFile into tempDir. The url is
     * returned unchanged so that the caller can also use it as link text.
     */
    private fun saveQR(url: String, nameQrFile: String): String {
        QRCode.from(url).stream().writeTo(FileOutputStream("${tempDir}/$nameQrFile.png"))
        return url
    }


    /**
     * For example, the name is the fixed prefix, then the date as yyyyMMdd, the car type and
     * carInfo, with ".pdf" appended, in tempDir.
     */
    override fun fileName(): Pair<File, String> {
        val name = ("VO.SUOLUTION." +
                SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + " " +
                userCar.car_type + " " + carInfo())
        return Pair(File(tempDir), "$name.pdf")
    }

    /**
     * Brand, model and plate joined with single spaces.
     */
    private fun carInfo() = userCar.car_brand + " " + userCar.car_model + " " + userCar.car_plate


}
