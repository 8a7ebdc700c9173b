/*
 * Lets the user mark regions of a live spectrogram during a RedNoise subtest, read each region's
 * level and speed, and save it as an image plus a copied measurement record. Each region is a
 * group of four views (frame, label, title, resize handle) whose ids differ by QTY_RECTANGLE and
 * which sit in the shared myView list in that order. Touch handlers move and resize a group, and
 * getRectangleLeqs turns its x span into a slice of LeqBatch records that calсSpeed and
 * speedAndVolume summarize. Clicking a label saves the layout through CompareUser.saveView and
 * turns the label magenta, which locks the group. invoke must supply the y offset and the audio
 * result before markers are drawn; the companion helpers later rename the saved images with the
 * record id, join them into one string, or delete them.
 */
package org.obtano.noisecar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.tabs.TabLayout

import java.io.File

import kotlin.math.log10
import kotlin.math.pow

import org.obtano.noisecapture.AudioProcess
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.MeasurementManager
import org.obtano.noisecapture.Spectrogram
import org.obtano.noisecapture.Storage
import org.slf4j.LoggerFactory

//деление файла изображения спектрограммы на части. Сохранение этих частей и дальнейшая их сборка в дереве файлов

//регионы спектрограммы


class SpectrogramSave(private val activity: MeasurementActivity, private val spectrogram: Spectrogram) {
   /**
    * Container that receives every group's views and whose image is saved; its height sets each
    * frame's height.
    */
   val layoutSpectr: RelativeLayout = activity.findViewById(R.id.layout_spectr)
    /**
     * Theme window background color, assigned once in init and reused as the label background so
     * labels blend into the layout.
     */
    private val backgroundColor : Int
    companion object {
        /**
         * Default frame width in pixels. WIDTH_RECTANGLE / LINE_THICKNESS = 20 px is the width of
         * the cyan markers that lastSubtestX searches for, and (200 / 5) * 2 = 80 px is the side
         * of the resize handle.
         */
        internal val WIDTH_RECTANGLE = 200
        /**
         * Stroke width of frames. It is also the minimum frame width before a resize hides the
         * group, and the x a frame gets when dropped at or left of 0.
         */
        internal val LINE_THICKNESS = 10
        private val CLICK_TIME_FOR_SAVE = 500
        /**
         * Id stride between the four views of a group: group n uses ids n, n+10000, n+20000 and
         * n+30000 for frame, label, title and handle, so the ids stay apart only while fewer than
         * 10000 groups exist between clears.
         */
        private val QTY_RECTANGLE = 10000
        @JvmStatic
        val SPECTROGRAM_FILE_NAME = "Spectrogram__"
        /**
         * Ends each file entry in the string built by sumSpectrImages.
         */
        internal val IMAGE_DELIMITER = "@@@@"
        /**
         * Separates a file's encoded content from its name inside one entry.
         */
        internal val INFO_DELIMITER = "@--@"

        /**
         * Companion state is shared by all instances; a new instance clears it.
         */
        var viewBase: View? = null
        /**
         * Views of all groups, appended four at a time as frame, label, title, handle.
         * shiftRectangleLeft finds a group's other members by index from its label, so this order
         * must hold; visibilityForRedNoise also appends the triangle view.
         */
        var myView : MutableList<View> = ArrayList()
        @JvmStatic
        fun renameCuttedSpectro(dir : File, record : Storage.Record){
            // run is Kotlin's scope function called on a new, unstarted Thread, so the listing and
            // renaming happen on the calling thread before the method returns. The replace acts on
            // the whole absolute path: with record id 7, ".../Spectrogram__03-42^05@640-200"
            // becomes ".../Spectrogram#7_03-42^05@640-200".
            Thread().run {
                File(dir.absolutePath).listFiles()
                    .filter {
                        it.name.startsWith(
                            SPECTROGRAM_FILE_NAME) }
                    . forEach {
                        it.renameTo(File(it.absolutePath
                            .replace("__", "#"+ record.id + "_")))
                    }

            }
        }
        @JvmStatic
        fun deleteFiles(dir: File, reg: String) {
            // Runs on the calling thread like the other helpers. Every file whose name contains a
            // match of reg anywhere, not only at the start, is deleted, and the delete results are
            // ignored.
            Thread().run {
                File(dir.absolutePath).listFiles()
                    .filter {
                        it.name.contains(reg.toRegex())
                    }.map {
                        it.delete()
                    }
            }
        }
        /**
         * Joins the images renamed for one record into one string, in name order, with each entry
         * written as encoder(path) + INFO_DELIMITER + name + IMAGE_DELIMITER. Returns an empty
         * string when no file matches.
         */
        fun sumSpectrImages(dir : File, record : Storage.Record): String {
            var strList = ""
            Thread().run {
                // The block runs synchronously, so strList is complete by the return below.
                // Matching uses "Spectrogram#<id>_", the prefix that renameCuttedSpectro produces,
                // so files not yet renamed are left out.
                File(dir.absolutePath).listFiles()
                    .filter {
                        it.name.startsWith(
                            SPECTROGRAM_FILE_NAME.replace("__","")
                                    + "#" + record.id + "_")
                    }.sortedBy { it.name }
                    .forEach {
                        strList += "${MeasurementUploadPGSql.encoder(it.path)}$INFO_DELIMITER${it.name}$IMAGE_DELIMITER"
                    }
            }
            return strList
        }

        /**
         * Renders the view into a new ARGB bitmap of its measured size, samples the pixel at
         * (event x + baseX, event y) and formats it as "#rrggbb". baseX shifts an event taken in a
         * frame's coordinates into the view's coordinates. With a null view, or on any exception
         * such as a point outside the bitmap, "ffffff" is returned.
         */
        fun getColorFromPixel(view: View? , motionEvent: MotionEvent, baseX: Float): String {
            var pixel :String = "ffffff"
            try {
                view?.let {
                    val bitmap = Bitmap.createBitmap(it.measuredWidth,it.measuredHeight,
                        Bitmap.Config.ARGB_8888 )
                    val canvas = Canvas(bitmap)
                    it.draw(canvas)
                    val sourcePixel = bitmap.getPixel(((motionEvent.x + baseX).toInt()), motionEvent.y.toInt())
                    pixel =  String.format("#%02x%02x%02x", Color.red(sourcePixel),
                        Color.green(sourcePixel),Color.blue(sourcePixel))
                }
            } catch (e: Exception) {

            }
            return pixel
        }
        /**
         * Moves views one pixel left per call, under the companion lock. The view at index 0
         * always moves. Each label (id in [10000, 20000)) that is still right of 0 or already
         * saved moves together with the frame before it and the title and handle after it, which
         * relies on myView's group order. A failure for one element, such as an index past the
         * list, is printed and the loop goes on.
         */
        fun shiftRectangleLeft(){
            synchronized(this) {
                try {
                    myView.forEachIndexed { index, element ->
                        val idx = index
                        element.apply {
                            try{
                                if (idx == 0) x = x + -1
                                if (element is TextView && element.id >= QTY_RECTANGLE && element.id < QTY_RECTANGLE * 2
                                    && (element.x > 0 || element.currentTextColor == Color.MAGENTA)){
                                    element.x = element.x + -1
                                    myView[idx - 1].x = myView[idx - 1].x + -1
                                    myView[idx + 1].x = myView[idx +1].x + -1
                                    myView[idx + 2].x = myView[idx +2].x + -1
                                }
                            }catch (e: Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()}
            }
            }
        }

    private val LOGGER = LoggerFactory.getLogger(SpectrogramSave::class.java)
    /**
     * Vertical offset set by invoke; it is added to the y of the marker line and triangle and used
     * as each new frame's y.
     */
    private var sdvig : Float = 0f
    private var motionEvent: MotionEvent? = null
    /**
     * FFT frequency step from the audio process; it is the divisor in xToSec and the step passed
     * to spectrogram.frequency.
     */
    private var stepTime : Double = 0.0
    /**
     * Set only through invoke, and reperText reads it, so invoke must run before a touch shows the
     * marker or the lateinit access throws.
     */
    private lateinit var measure: AudioProcess.AudioMeasureResult
        /**
         * Offset between a frame's x and the raw finger x at ACTION_DOWN, so dragging keeps the
         * grab point under the finger.
         */
        var dX = 0f
        /**
         * The same offset for the resize handle, kept in its own field.
         */
        var marker_dX = 0f
        init{
            // getColor falls back to 0xFF00FF when the theme's windowBackground is not a plain
            // color, for example a drawable; the array is recycled right after.
            val arr = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
            backgroundColor = arr.getColor(0, 0xFF00FF)
            arr.recycle()
            layoutSpectr.setBackgroundColor(backgroundColor)
            // The views of an earlier screen are let go.
            myView.clear()
            viewBase = null
            setListeners()
        }
    /**
     * Reads the FFT step once, then hooks the spectrogram's touch: during a RedNoise subtest while
     * storing, each touch stores the view in viewBase and moves the frequency marker there. Both
     * listeners return false, so the events still reach the spectrogram's own handling.
     */
    private fun setListeners(){
        val audioProcess = activity.measurementService.audioProcess
         stepTime = audioProcess.getFFTFreqArrayStep()
        spectrogram.setOnLongClickListener {
            return@setOnLongClickListener false
        }
        spectrogram.setOnTouchListener { v : View?, m: MotionEvent? ->
            if(activity.subtests != null && activity.subtests.getTestName().contains("RedNoise")){
                if(activity.measurementService.isStoring) {
                    viewBase = v
                    setReper(viewBase, m, 0F)
                }
            }
            return@setOnTouchListener false
            }
    }

    /**
     * Places the frequency readout at the touch y, the horizontal line at y + sdvig and the
     * triangle at (x + dX, y + sdvig), then returns the readout text so a frame's title can copy
     * it. dX converts an event in a frame's coordinates to layout x. The event must be non-null,
     * since the !! accesses throw otherwise.
     */
    private fun setReper(
        viewBas: View?,
        motionEvent: MotionEvent?,
        dX : Float
    ): String {
        val textView = activity.findViewById<TextView>(R.id.textView_frequency)
        motionEvent?.let { textView.text = reperText(viewBas, it, dX) }
        textView.apply {
            y = motionEvent!!.y
            visibility= View.VISIBLE
        }
        val viewLine = activity.findViewById<View>(R.id.horiz_line)
        viewLine.apply{
            visibility = View.VISIBLE
            y = motionEvent!!.y + sdvig
        }
        val viewTriangle = activity.findViewById<View>(R.id.triangle)
        viewTriangle.apply {
            visibility = View.VISIBLE
            x = motionEvent!!.x + dX
            y = motionEvent.y + sdvig
        }
        return textView.text.toString()
    }
    /**
     * Builds "<frequency>\n<level> db(A)". The frequency comes from the touch y through
     * spectrogram.frequency with the latest FFT result and stepTime; the level comes from
     * Spectrogram.getValue applied to the color sampled under the touch.
     */
    private fun reperText(viewBas: View?,
                          motionEvent: MotionEvent,
                          dX: Float): String {
        return Spectrogram.formatFrequency(spectrogram.frequency(
            motionEvent.y,
            measure.result.fftResult,
            stepTime).toInt()) + String.format(
            "\n%.1f db(A)",
            Spectrogram.getValue(getColorFromPixel(viewBas, motionEvent, dX)))
    }

    /**
     * Whole seconds elapsed on the recording chronometer, truncated: 65,900 ms gives 65.
     */
    private fun currentTime():Int {
        val chr = activity.findViewById<Chronometer>(R.id.chronometer_recording_time)
        val elapsedMillis = SystemClock.elapsedRealtime() - chr.base
        return ((elapsedMillis/1000).toInt())
    }
    /**
     * Maps a screen x to a recording second by counting back from now: the pixels between x and
     * the buffer's right edge, divided by stepTime, are taken as seconds. With 120 s elapsed,
     * buffer width 1000, x = 600 and stepTime 10, (1000 - 600) / 10 = 40, giving second 80.
     * Negative results are possible and are clamped by getRectangleLeqs.
     */
    fun xToSec(x: Float):Int{
        val  toSec = currentTime() - ((spectrogram.getspectrogramBufferWidth() - x)/stepTime).toInt() // секунда записи, соответствующая координате x
        return toSec
    }
    /**
     * Returns [speed, level] as ints for the current rectangleLeqRecords. The level is an energy
     * mean: batches of 60 and 70 dB give 10^6 + 10^7 = 1.1e7, halved to 5.5e6, and 10·log10 of
     * that is 67.4, so 67. The speed comes from activity.speedAVG over the same batches.
     */
    fun speedAndVolume(x: Float, width: Float): List<Int> {
        val rmsSum = rectangleLeqRecords.sumOf { 10.0.pow(it.computeGlobalLeq() /10.0) }
        val leq =  getLeqMean(rmsSum, rectangleLeqRecords.size)
        return listOf(activity.speedAVG(rectangleLeqRecords).toInt(), leq.toInt())
    }
    /**
     * Batches covered by the frame that getRectangleLeqs last processed; speedAndVolume and the
     * label click read it, and the menu action resets it.
     */
    private var rectangleLeqRecords : List<MeasurementManager.LeqBatch> = listOf()
    /**
     * Running count of batches already passed to addRecordCopy; getRectangleLeqs subtracts it from
     * both second indexes.
     */
    private var rectangleLeqCopied : Int = 0
    /**
     * Turns a frame's left and right edges into second indexes via xToSec, shifted by
     * rectangleLeqCopied, and clamps them to [0, size] with from ≤ to. It keeps that slice of the
     * record's batches sorted by leqUtc, then refreshes the frame's label. For example, from -3
     * and to 12 with 10 batches give indexes 0 until 10; from 8 and to 5 give an empty slice at 5.
     */
    private fun getRectangleLeqs(rectId : Int){
        val rectangle =  activity.findViewById<View>(rectId)
        val leqs = activity.measurementManager.getRecordLocations(activity.measurementService.recordId, false, 0)
        val from = xToSec(rectangle.x) - rectangleLeqCopied
        val to = xToSec(rectangle.x + rectangle.width) - rectangleLeqCopied
        LOGGER.info("sp=3.1.1 X=${rectangle}.x; fromSec=$from;toSec=$to;Width=${rectangle.width} size=${leqs.size}" // запись в лог сек начала в сек конца времени записи
        )
        val fr = from.let { if(it <0) 0 else it}
        var t = to.let { if(it < 0) 0 else it}
        t = t.let{ if(it > leqs.size) leqs.size else it}
        val fromI = fr.let { if(it > t) t else it }
// передаем кол-во секунд от начала записи когда начали записывать и на сколько секунд продолжили
        rectangleLeqRecords = leqs.sortedBy { it.leq.leqUtc }.subList(fromI, t)
        LOGGER.info("sp=3.1.2 X=${rectangle}.x; fromSec=$fromI;toSec=$t;count=${rectangleLeqRecords.size} size=${leqs.size}" // запись в лог сек начала в сек конца времени записи
        )
        calсSpeed(rectId)
    }
    /**
     * Operator form, so the owner writes save(offset, measure) to refresh the y offset and the
     * audio result used by the marker readout.
     */
    operator fun invoke(sdvig: Float, Ameasure: AudioProcess.AudioMeasureResult) {
        this.sdvig =  sdvig
        this.measure = Ameasure
    }
    /**
     * Energy mean in dB: 10·log10 of the mean of the summed 10^(L/10) terms. It returns 0.0 when
     * there are no terms, so an empty slice shows 0 dBA.
     */
    fun getLeqMean(rmsSum: Double,rmsSumCount: Int): Double = if(rmsSumCount > 0) 10 * log10(rmsSum / rmsSumCount) else 0.0

        /**
         * Adds a new region group at the buffer's right edge during a RedNoise subtest while
         * storing. A non-null freq (the menu action) yields a draggable 200 px frame. A null freq
         * yields a thin cyan marker that cannot be moved or saved and limits later frames on the
         * left.
         */
        fun createRectangle(freq : TextView?) {
            if(activity.subtests != null && activity.subtests.getTestName().contains("RedNoise")) {
                if (activity.measurementService.isStoring) {
                    val x = spectrogram.getspectrogramBufferWidth()
                    // If any label at or right of directchild's width is still visible and
                    // unsaved, the last four views in myView are hidden. A menu call stops there,
                    // while a marker call goes on to add its marker.
                    if (onlyOneNotSaved(freq).isNotEmpty()) {
                        myView.subList(myView.size -4, myView.size).forEach { it.visibility = View.GONE }
                        if (freq != null) return
                    }
                    // A new group may not start left of the right-most marker.
                    if (x < lastSubtestX()) return
                    val rectangle =
                        LayoutInflater.from(activity).inflate(R.layout.rectangle_view, null)
                    val dynamicRectangle = LayoutInflater.from(activity)
                        .inflate(R.layout.title_view, null) as TextView
                    val titleView = LayoutInflater.from(activity)
                        .inflate(R.layout.title_view, null) as TextView
                    val resizeView =
                        LayoutInflater.from(activity).inflate(R.layout.rectangle_view, null)
                    // Ids follow the QTY_RECTANGLE stride, so any member reaches the others by
                    // adding or subtracting multiples of 10000.
                    rectangle.id = numberRectangle
                    dynamicRectangle.id = numberRectangle + QTY_RECTANGLE * 1
                    titleView.id = numberRectangle + QTY_RECTANGLE * 2
                    resizeView.id = numberRectangle + QTY_RECTANGLE * 3
                    numberRectangle++
                    layoutSpectr.addView(rectangle)
                    myView.add(rectangle)
                    layoutSpectr.addView(dynamicRectangle)
                    myView.add(dynamicRectangle)
                    layoutSpectr.addView(titleView)
                    myView.add(titleView)
                    layoutSpectr.addView(resizeView)
                    myView.add(resizeView)
                    rectangle.apply {
                        this.x = x
                        y = sdvig
                        layoutParams.width = WIDTH_RECTANGLE
                        layoutParams.height = layoutSpectr.height
                    }
                    dynamicRectangle.apply {
                        this.x = rectangle.x
                        y = 0F
                        setBackgroundColor(backgroundColor)
                        // Saving a region is ignored when not storing, when the label is already
                        // magenta (saved), or when the frame's right edge would pass the buffer's
                        // right edge.
                        setOnClickListener { view ->
                            if (!activity.measurementService.isStoring) return@setOnClickListener
                            if (activity.findViewById<TextView>(view.id).currentTextColor == Color.MAGENTA)
                                return@setOnClickListener
                            val rect = activity.findViewById<View>(view.id - QTY_RECTANGLE)
                            val subtest = rect!!.layoutParams.width
                            if (this.x > spectrogram.getspectrogramBufferWidth() - subtest)
                                return@setOnClickListener
                            // The block runs synchronously on the UI thread, because run is the
                            // scope function on an unstarted Thread.
                            Thread().run {
                                getRectangleLeqs(rect.id)
                                spectrogram.saveRectangle = true
                                val textV = view as TextView
                                val view1 = textV.id - QTY_RECTANGLE
                                val view2 = textV.id + QTY_RECTANGLE
                                val view3 = textV.id + QTY_RECTANGLE * 2
                                val textViewReqColor =
                                    activity.findViewById<View>(view1)
                                textViewReqColor.visibility = View.GONE
                                val textViewHighPoint =
                                    activity.findViewById<View>(view3)
                                textViewHighPoint.visibility = View.GONE

                                val name =
                                    textV.text.split("\n")
                                val freq = name[2].split(" ")
                                val id = textV.id - QTY_RECTANGLE
                                val view = layoutSpectr
                                // For example, speed 42.0, group 5, label x 640 and frame width
                                // 200 give "Spectrogram__<sub_test padded to 2>-42^05@640-200".
                                val fileName =
                                    "${SPECTROGRAM_FILE_NAME}${
                                        activity.subtests.sub_test.toString()
                                            .padStart(
                                                2,
                                                '0'
                                            )
                                    }" +
                                            "-${freq[0].toFloat().toInt()}^${id.toString().padStart(2, '0')}@${textV.x.toInt()}-$subtest"
                                CompareUser.saveView(
                                    view, fileName, activity.filesDir.absolutePath,
                                    0, 0, Spectrogram.timeLegendHight * 3, 0
                                )
                                // Magenta marks the group as saved: every touch and click handler
                                // checks it and returns early, and shiftRectangleLeft keeps
                                // scrolling the group even past x 0.
                                textV.setTextColor(Color.MAGENTA)
                                // The frame was hidden before the capture and is shown again after
                                // it.
                                val textViewSaved = activity.findViewById<View>(id)
                                textViewSaved.visibility = View.VISIBLE
                                activity.redNoiseSaved++
                                val textView =
                                    activity.findViewById<TextView>(view2)
                                val leqValue =
                                    textV.text.split("\n")[1].split(" ")[0].toFloat()
                                // The frame width is passed scaled by 0.125, so 200 px becomes 25.
                                // The level and speed come from the parsed label text, and the
                                // batch ids come from the slice chosen by getRectangleLeqs.
                                activity.measurementManager.addRecordCopy(
                                    activity.parent_record_id,
                                    leqValue,
                                    (subtest * 0.125).toInt(),
                                    textView.text.toString(),
                                    activity.subtests.getTestName(),
                                    freq[0].toFloat(),
                                    rectangleLeqRecords.map { it.leq.leqId })
                                // Advances the offset so later slices skip the batches just
                                // copied.
                                rectangleLeqCopied += rectangleLeqRecords.size
                            }
                        }
                    }
                    titleView.apply {
                        // The title sits one stroke width inside the frame's top-left corner.
                        this.x = rectangle.x + LINE_THICKNESS
                        y = rectangle.y + LINE_THICKNESS
                        setTextColor(Color.RED)
                    }
                    // The handle is an 80 px square on the frame's right edge at half the layout
                    // height.
                    resizeView.apply {
                        this.x = rectangle.x + WIDTH_RECTANGLE
                        y = (layoutSpectr.height / 2).toFloat()
                        layoutParams.width = (WIDTH_RECTANGLE / 5) * 2
                        layoutParams.height = layoutParams.width
                    }
                    // Drag handler for the frame; the lock check reads the group's label.
                    // Returning true consumes the events so that ACTION_MOVE and ACTION_UP arrive.
                    rectangle.setOnTouchListener { view, motionEvent ->
                        val cl = activity.findViewById<TextView>(view.id + QTY_RECTANGLE)
                        if (cl.currentTextColor == Color.MAGENTA)
                            return@setOnTouchListener false
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // A green dashed stroke shows that the frame is being dragged.
                                dX = view!!.x - motionEvent.rawX
                                val shape =
                                    (view.background as GradientDrawable).apply {
                                        setStroke(
                                            LINE_THICKNESS,
                                            Color.GREEN,
                                            40f,
                                            10f
                                        )
                                    }
                            }
                            // The frame moves only while it is right of 0 and of the last marker.
                            // Once it crosses either limit, moves stop until ACTION_UP snaps it
                            // back.
                            MotionEvent.ACTION_MOVE ->
                                if (view.x > lastSubtestX() && view.x > 0) {
                                    animateAll(view, motionEvent, dX)
                                    val textView =
                                        activity.findViewById<View>(view.id + QTY_RECTANGLE * 3)
                                    textView.x = view.x + view.width
                                }
                            MotionEvent.ACTION_UP -> {
                                // Snap rule: at or left of 0 the frame goes to x 10; left of
                                // lastSubtestX + 20 it goes to exactly that, so a marker at 300
                                // puts the frame at 320.
                                if (view.x <= 0F)
                                    view.x = LINE_THICKNESS.toFloat()
                                else if (view.x < lastSubtestX() + (LINE_THICKNESS * 2))
                                    view.x = lastSubtestX() + (LINE_THICKNESS * 2)
                                val shape = view.background as GradientDrawable
                                shape.setStroke(LINE_THICKNESS, Color.WHITE)
                                // Realigns the label (+0), title (+10) and handle (+frame width)
                                // with the dropped frame.
                                for (i in 1..3) {
                                    val element = activity.findViewById<View>(view.id + QTY_RECTANGLE * i)
                                    element.x = view.x + when (i) {
                                        3 -> {
                                            view.layoutParams.width
                                        }
                                        2 -> {
                                            LINE_THICKNESS
                                        }
                                        else -> {
                                            0
                                        }
                                    }
                                }
                                // After a marker touch has set viewBase, the title shows the
                                // frequency and level under the release point; view.x turns the
                                // frame-relative event x into spectrogram x.
                                viewBase?.let {
                                    val text = activity.findViewById<View>(view.id + QTY_RECTANGLE* 2)
                                    (text as TextView).text = setReper(viewBase, motionEvent, view.x)
                                }
                                // Recomputes the covered batches and the label for the new
                                // position.
                                getRectangleLeqs(view.id)
                            }
                        }
                        true
                    }
                    // Resizing works by dragging the handle; the group's label (id - 20000)
                    // decides the lock, and the frame is id - 30000.
                    resizeView.setOnTouchListener { view, motionEvent ->
                        val cl = activity.findViewById<TextView>(view.id - QTY_RECTANGLE * 2)
                        if (cl.currentTextColor == Color.MAGENTA)
                            return@setOnTouchListener false
                        val element = activity.findViewById<View>(view.id - QTY_RECTANGLE * 3)
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {
                                marker_dX = view!!.x - motionEvent.rawX
                                val shape =
                                    (element.background as GradientDrawable).apply {
                                        setStroke(
                                            LINE_THICKNESS,
                                            Color.YELLOW,
                                            40f,
                                            10f
                                        )
                                    }
                            }
                            MotionEvent.ACTION_MOVE -> {
                                animateAll(view, motionEvent, marker_dX)
                                // The frame width follows the handle: a handle at 700 with the
                                // frame at 500 gives 200 px.
                                element.layoutParams.width = (view.x - element.x).toInt()
                                // Below one stroke width, all four views of the group are hidden.
                                if (element.layoutParams.width < LINE_THICKNESS) {
                                    for (i in 0..3) {
                                        val shape =
                                            activity.findViewById<View>(view.id - QTY_RECTANGLE * 3 + QTY_RECTANGLE * i)
                                        shape.visibility = View.GONE
                                    }
                                } else {
                                    val linear =
                                        activity.findViewById<LinearLayout>(R.id.directchild)
                                    linear.requestLayout()
                                }
                            }
                            // The final width is set from the handle's position at release, then
                            // the batches are recomputed for the new span.
                            MotionEvent.ACTION_UP -> {
                                element.layoutParams.width = (view.x - element.x).toInt()
                                val shape = element.background as GradientDrawable
                                shape.setStroke(LINE_THICKNESS, Color.WHITE)
                                getRectangleLeqs(view.id - QTY_RECTANGLE * 3)
                            }
                        }
                        true
                    }
                    // Marker form: a 20 px cyan strip with no label or handle. The hidden label is
                    // set magenta, so it is locked, excluded from onlyOneNotSaved, and keeps
                    // scrolling.
                    if (freq == null) {
                        rectangle.layoutParams.width = WIDTH_RECTANGLE / LINE_THICKNESS
                        rectangle.setBackgroundColor(Color.CYAN)
                        resizeView.visibility = View.GONE
                        dynamicRectangle.visibility = View.GONE
                        dynamicRectangle.setTextColor(Color.MAGENTA)
                    }
                    // Once per instance, when the new label sits at the current buffer's right
                    // edge, the whole layout is saved as "Spectrogram__ 99 @<x>-<legend width>",
                    // with the frequency legend width in place of a frame width.
                    if (!savedFrequencyLegend && dynamicRectangle.x == spectrogram.getspectrogramBufferWidth()) {
                        spectrogram.saveRectangle = true // нарисовать рафичеки в контейнере спектрограммы
                        CompareUser.saveView(
                            layoutSpectr, "${SPECTROGRAM_FILE_NAME} 99 @${dynamicRectangle.x.toInt()}" +
                                    "-${spectrogram.frequencyLegend.width}", activity.filesDir.absolutePath,
                            0, 0, Spectrogram.timeLegendHight * 3, 0
                        )
                        savedFrequencyLegend = true
                    }
                    // Fills the new label; rectangleLeqRecords here is whatever slice was last
                    // computed, which is empty after a menu call.
                    calсSpeed(rectangle.id)
                }
            }
        }
    private var savedFrequencyLegend = false
    private var numberRectangle = 1

    /**
     * Writes the group's label as "<sub_test from its fifth character>\n<level> dBA\n<speed>
     * km/H", the format that the save click parses back.
     */
    private fun calсSpeed(rectangleId: Int) {
        (activity.findViewById<TextView>(
            rectangleId.plus(QTY_RECTANGLE))
                ).apply {
                    activity.findViewById<View>(rectangleId).apply {
                        val rectangleInfo = speedAndVolume(x,layoutParams.width.toFloat())
                        text = "${activity.subtests.sub_test.substring(4)}\n" +
                                "${rectangleInfo[1]} dBA\n${rectangleInfo[0]} km/H"
                    }
                }
    }
    /**
     * X of the right-most 20 px marker, or 0 when none exists. It uses the laid-out width, so a
     * marker counts only once it has been laid out.
     */
    private fun lastSubtestX() : Float {
    return myView.filter{it.width  == WIDTH_RECTANGLE / LINE_THICKNESS}.map{it.x}.maxOrNull() ?: 0F
    }
    /**
     * Returns the labels that are still visible, unsaved and at or right of directchild's layout
     * width; createRectangle treats any result as an open group.
     */
    private fun onlyOneNotSaved(freq : TextView?): List<View>{
        val onlyOneNotSaved = myView.filter{
            it.id >= QTY_RECTANGLE
                    && it.id < QTY_RECTANGLE * 2
                    && it.visibility == View.VISIBLE
                    && (it as TextView).currentTextColor != Color.MAGENTA
                    && it.x >= activity.findViewById<LinearLayout>(R.id.directchild).layoutParams.width // x точки в которой начинается субтест
        }
        return onlyOneNotSaved
    }
    /**
     * A zero-duration animation moves the view so its x equals the raw finger x plus the grab
     * offset; any exception is dropped.
     */
    private fun animateAll(view: View, event: MotionEvent, dX: Float) {
        try {
            view.animate().x(event.rawX + dX).setDuration(0).start()
        } catch (e: Exception) {
        }
    }
    fun layoutSpectrClear(){
        // The groups leave the layout and myView (the triangle is only hidden), so the ids that
        // restart at 1 with numberRectangle are free again.
        myView.forEach {it.visibility = View.GONE; if (it.id != R.id.triangle) layoutSpectr.removeView(it)}
        myView.clear()
        // Hides the marker line, the readout and the triangle, which are fixed views outside the
        // groups.
        activity.findViewById<View>(R.id.horiz_line).apply {
            visibility = View.GONE
        }
        activity.findViewById<View>(R.id.textView_frequency).apply{
            visibility = View.GONE
        }
        activity.findViewById<View>(R.id.triangle).apply{
            visibility = View.GONE
        }
        activity.findViewById<LinearLayout>(R.id.directchild).let{
            it.requestLayout()
        }
        numberRectangle = 1
    }
    /**
     * Wires the menu item that adds a draggable group, then switches the screen. Position 4 enters
     * the RedNoise mode; any other value leaves it and clears every group.
     */
    fun visibilityForRedNoise(position : Int){
        val tabs = activity.findViewById<TabLayout>(R.id.measurement_tabs)
        val request = activity.findViewById<View>(R.id.buttom_left)
        val copyBtn = activity.findViewById<View>(R.id.buttom_right)
        val rightMenu = activity.rightMenu.findItem(R.id.action_rect)
        rightMenu.setOnMenuItemClickListener {
            // A fresh group starts with an empty batch slice, so its level reads 0 dBA until the
            // group is moved or resized.
            rectangleLeqRecords = listOf()
            createRectangle(activity.findViewById<TextView>(R.id.textView_frequency))
            return@setOnMenuItemClickListener true
        }
        if (position == 4) {
            (tabs.getChildAt(0) as ViewGroup).getChildAt(0).visibility = View.GONE
            (tabs.getChildAt(0) as ViewGroup).getChildAt(1).visibility = View.VISIBLE
            // Tab 1 is selected, and the tab strip and the request and copy buttons are hidden.
            tabs.getTabAt(1)?.select()
            tabs.visibility = View.INVISIBLE
            request.visibility = View.INVISIBLE
            copyBtn.visibility = View.INVISIBLE
            val toast: Toast = Toast.makeText(
                activity,
                R.string.airplane_message,
                Toast.LENGTH_LONG,
            )
            // Toast.getView is null for text toasts on newer Android versions, so the styled
            // message is only possible when the view exists; otherwise a plain toast is shown.
            if (toast.view != null) {
                toast.view!!.findViewById<TextView>(android.R.id.message).apply {
                    setBackgroundColor(Color.WHITE)
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25F)
                }
                toast.show()
            } else {
                Toast.makeText(activity, R.string.airplane_message, Toast.LENGTH_LONG).show()
            }
            // The triangle joins myView so that shiftRectangleLeft moves it; layoutSpectrClear
            // hides it but keeps it in the layout.
            myView.add(activity.findViewById<View>(R.id.triangle))
            rightMenu.isVisible = true
        } else {
            (tabs.getChildAt(0) as ViewGroup).getChildAt(0).visibility = View.VISIBLE
            (tabs.getChildAt(0) as ViewGroup).getChildAt(1).visibility = View.GONE
            // Leaving the mode drops all groups and resets the numbering before tab 0 is restored.
            layoutSpectrClear()
            tabs.getTabAt(0)?.select()
            tabs.visibility = View.VISIBLE
            request.visibility = View.VISIBLE
            copyBtn.visibility = View.VISIBLE
            rightMenu.isVisible = false
        }
    }
    }
