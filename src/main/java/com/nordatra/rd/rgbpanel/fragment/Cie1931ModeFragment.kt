/*
 * Shows a CIE 1931 chart on which the user picks an x/y chromaticity point, either by touch or by
 * typing a value, plus a seek bar for intensity, and sends each pick over BLE. Chart coordinates
 * and screen pixels are converted both ways through scale factors that onResume can only compute
 * once layout is done, so cursor placement waits for that step. The x, y and intensity text fields
 * hold the current values: readInputFields copies them back into cieX, cieY and isiValue before
 * the cursor is drawn or settings are saved. Values are loaded from the config store on resume and
 * written back on pause.
 */
package com.nordatra.rd.rgbpanel.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ViewIds
import com.nordatra.rd.rgbpanel.ble.ColorCommands
import com.nordatra.rd.rgbpanel.dialog.ConfigStore
import org.json.JSONObject
import java.text.NumberFormat
import kotlin.math.round

class Cie1931ModeFragment : ColorSelectionFragment(), View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Current chromaticity x, clamped by moveCursor to 0..0.8 when the cursor is placed; it is
     * overwritten from the x text field whenever readInputFields runs.
     */
    var cieX = 0f
        private set

    /**
     * Current chromaticity y, clamped by moveCursor to 0..0.9; it is refreshed from the y text
     * field the same way as cieX.
     */
    var cieY = 0f
        private set

    /**
     * Intensity taken from the seek bar progress, sent alongside x and y in every colour command.
     */
    private var isiValue = 0

    // CIE1931 chart: x 0.00 ~ 0.80, y 0.00 ~ 0.90
    val cie1931Rect = Rect()
    /**
     * Global rectangle of the fragment's root view; its top is subtracted so that cursor margins
     * are relative to the root and not to the screen.
     */
    val rootRect = Rect()

    /**
     * Reference size that the chart's measured size is divided by to get ratio; origin1 and
     * interval1 are given in the same reference pixels.
     */
    lateinit var size1: Size
    lateinit var origin1: PointF
    lateinit var interval1: PointF
    lateinit var size2: Size
    lateinit var ratio: PointF
    lateinit var origin2: PointF
    /**
     * interval2 is the on-screen pixel distance for one 0.1 step of x or y, and origin2 is the
     * on-screen pixel position of (0, 0) inside the chart.
     */
    lateinit var interval2: PointF
    lateinit var cursorSize: Size
    /**
     * Distance in pixels from the cursor image's bottom edge up to its aim point; it is set in
     * onAttach because the display density is needed.
     */
    var cursorAimH = 0
        private set

    /**
     * Caches views by id for findViewById; it is cleared in onDestroyView so that a newly inflated
     * view never gets views from the old hierarchy.
     */
    private var viewCache: HashMap<Int, View?>? = null

    init {
        setBleVisible(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cie1931_mode, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // 11.5 dp converted to pixels, for example 23 px at density 2.
        cursorAimH = (11.5f * resources.displayMetrics.density).toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    override fun onResume() {
        super.onResume()
        mainActivity.supportActionBar?.setTitle(R.string.lobby_mode_cie1931_abbr)
        mainActivity.supportActionBar?.setSubtitle(R.string.lobby_group2)

        // Listeners are set in onResume, which runs after the view exists, so each of these
        // lookups finds its view.
        findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cie1931).setOnTouchListener(this)
        findViewById<SeekBar>(ViewIds.fragment_cie1931_mode_isi_bar).setOnSeekBarChangeListener(this)

        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).setOnClickListener(this)
        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).setOnClickListener(this)
        // Commits the single editor that onClick opened, then restores the chart layout and
        // applies the new value.
        findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // onClick hides the label of the other axis, so a hidden y label means x is being
                // edited and a hidden x label means y is being edited.
                if (findViewById<TextView>(ViewIds.cie1931_y).visibility == View.GONE) {
                    // Empty or unreadable input, or input at or above the 0.8 x limit, falls back
                    // to the current x, which the x text shows.
                    if (findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.isNullOrEmpty() ||
                            (findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.toString().toFloatOrNull() ?: 1f) >= 0.8
                    ) {
                        findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).setText(
                            cieX.toString()
                        )
                    }
                    // The x field is written as text with three decimals, and readInputFields at
                    // the end parses it back into cieX.
                    findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).setText(
                        String.format(
                            "%.3f",
                            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.toString().toFloat()
                        )
                    )
                } else if (findViewById<TextView>(ViewIds.cie1931_x).visibility == View.GONE) {
                    // The y limit is 0.9; unreadable text is treated as 1, so it also falls back
                    // to the current y.
                    if (findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.isNullOrEmpty() ||
                            (findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.toString().toFloatOrNull() ?: 1f) >= 0.9
                    ) {
                        findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).setText(
                            cieY.toString()
                        )
                    }
                    findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).setText(
                        String.format(
                            "%.3f",
                            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).text.toString().toFloat()
                        )
                    )
                }
                // Undoes every visibility change made by onClick for either axis.
                findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cie1931).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.cie1931_x).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.cie1931_y).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).visibility = View.VISIBLE
                findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).visibility = View.GONE
                hideKeyboard(findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText))
                // readInputFields must run before the cursor moves so that cieX and cieY hold the
                // value just typed.
                readInputFields()
                moveCursor(PointF(cieX, cieY))
                refreshCursorColor()
                // Sends the typed x/y as the intensity bar does.
                onProgressChanged(findViewById(ViewIds.fragment_cie1931_mode_isi_bar), isiValue, false)
                true
            } else false
        }

        // Missing entries default to 0.3, 0.3 and intensity 100.
        val cie1931ModeSetting = mainActivity.config.getFragment(ConfigStore.keys.speedKey)
        cieX = cie1931ModeSetting.optDouble(ConfigStore.keys.gmKey, 0.3).toFloat()
        cieY = cie1931ModeSetting.optDouble(ConfigStore.keys.xKey, 0.3).toFloat()
        isiValue = cie1931ModeSetting.optInt(ConfigStore.keys.indexKey, 100)
        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).setText(String.format("%.3f", cieX))
        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).setText(String.format("%.3f", cieY))
        findViewById<SeekBar>(ViewIds.fragment_cie1931_mode_isi_bar).progress = isiValue

        // Loads the restored colour into the BLE buffer before layout, without waiting for the
        // cursor to be placed.
        mainActivity.bleController.setBuffer(ColorCommands.fromXy(cieX, cieY, isiValue.toByte()))

        // Runs after layout so that the chart and cursor have real sizes; every field that
        // moveCursor and toCieCoordinates read gets its value here.
        view?.post {
            cursorSize = Size(findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).width, findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).height)
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cie1931).getGlobalVisibleRect(cie1931Rect)
            view!!.getGlobalVisibleRect(rootRect)
            javaClass.simpleName.let {
                val s = "rootRect: $rootRect, cie1931Rect:$cie1931Rect, cursorSize:$cursorSize"
            }
            // The three fixed reference values are scaled into screen pixels below.
            size1 = Size(882, 887)
            origin1 = PointF(48.toFloat(), 853.toFloat())
            interval1 = PointF(104.toFloat(), 95.toFloat())


            size2 = Size(cie1931Rect.width(), cie1931Rect.height())

            // Per-axis scale from reference pixels to the chart's drawn size; for example, a chart
            // drawn 441 px wide gives ratio.x = 0.5.
            ratio = PointF(size2.width / size1.width.toFloat(), size2.height / size1.height.toFloat())
            origin2 = PointF(origin1.x * ratio.x, origin1.y * ratio.y)
            interval2 = PointF(interval1.x * ratio.x, interval1.y * ratio.y)

            javaClass.simpleName.let {
                val s = "s1: $size1, o1: $origin1, i1: $interval1"
            }

            javaClass.simpleName.let {
                val s = "rt: $ratio"
            }

            javaClass.simpleName.let {
                val s = "s2: $size2, o2: $origin2, i2: $interval2"
            }

            javaClass.simpleName.let {
                val s = "density:" + resources.displayMetrics.density + ", _cursorAimH:" + cursorAimH
            }

            // The cursor can only be placed now because moveCursor needs origin2, interval2 and
            // cursorSize.
            moveCursor(PointF(cieX, cieY))
            refreshCursorColor()
        }
    }

    override fun onPause() {
        super.onPause()
        // Reads the fields first so the saved values match what is on screen, including an edit
        // that has not been committed.
        readInputFields()

        val cie1931ModeSetting = JSONObject().apply {
            put(ConfigStore.keys.gmKey, cieX)
            put(ConfigStore.keys.xKey, cieY)
            put(ConfigStore.keys.indexKey, isiValue)
        }
        mainActivity.config.putFragment(ConfigStore.keys.speedKey, cie1931ModeSetting)
        mainActivity.config.save()
    }

    /**
     * Turns a raw screen point into chart x/y: it makes the point relative to the chart, clamps it
     * to the origin, divides by the 0.1 step and rounds to three decimals. With ratio 1, a point
     * 360 px right of the chart's left edge gives (360 - 48) / 104 * 0.1 = 0.3.
     */
    fun toCieCoordinates(pt: PointF): PointF {
        val p = PointF()
        val input = PointF(pt.x - cie1931Rect.left, pt.y - cie1931Rect.top)

        // Points left of the origin, or below it (a larger y in pixels), are clamped so that
        // neither coordinate goes negative; nothing here limits them from above.
        input.x = if (input.x < origin2.x) origin2.x else input.x
        input.y = if (input.y > origin2.y) origin2.y else input.y

        // 依垂直比例運算
        p.x = (input.x - origin2.x) / interval2.x * 0.1f
        // The pixel y axis grows downward, so the distance is measured from the origin upward.
        p.y = (origin2.y - input.y) / interval2.y * 0.1f

        // rounding
        p.x = round(p.x * 1000) / 1000
        p.y = round(p.y * 1000) / 1000

        return p
    }

    /**
     * Places the cursor image so that its aim point lies on the given chart x/y; the clamps below
     * write back into the caller's PointF.
     */
    fun moveCursor(xy: PointF) {
        val p = PointF()
        xy.x =
            when {
                xy.x > 0.8f -> 0.8f
                xy.x < 0 -> 0f
                else -> xy.x
            }
        xy.y =
            when {
                xy.y > 0.9f -> 0.9f
                xy.y < 0 -> 0f
                else -> xy.y
            }
        // Reverses toCieCoordinates: with ratio 1, (0.3, 0.3) maps to (3 * 104 + 48, 853 - 3 * 95)
        // = (360, 568) inside the chart.
        p.x = (xy.x * 10) * interval2.x + origin2.x
        p.y = origin2.y - (xy.y * 10) * interval2.y
        p.x += cie1931Rect.left
        p.y += cie1931Rect.top
        // Centres the cursor horizontally on the point.
        p.x -= cursorSize.width / 2
        // Lifts the cursor so that its aim point, cursorAimH above its bottom edge, sits on the
        // point, and makes the margin relative to the root's top.
        p.y -= (cursorSize.height) + rootRect.top - cursorAimH
        var params = findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = p.x.toInt()
        params.topMargin = p.y.toInt()
        findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).layoutParams = params
    }

    /**
     * Turns the chart view into a single-editor view for the tapped axis, pre-filled with that
     * field's text; the axis's own label stays visible so the editor listener knows which axis it
     * is editing.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text)) {
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cie1931).visibility = View.GONE
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).visibility = View.GONE
            findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).visibility = View.GONE
            findViewById<TextView>(ViewIds.cie1931_y).visibility = View.GONE
            findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).visibility = View.GONE
            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).visibility = View.VISIBLE
            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).setText(findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).text.toString())
        } else if (v == findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text)) {
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cie1931).visibility = View.GONE
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).visibility = View.GONE
            findViewById<TextView>(ViewIds.cie1931_x).visibility = View.GONE
            findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).visibility = View.GONE
            findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).visibility = View.GONE
            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).visibility = View.VISIBLE
            findViewById<EditText>(ViewIds.fragment_cie1931_mode_editText).setText(findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).text.toString())
        }
    }

    /**
     * Only the intensity bar is handled; other seek bars fall through the when.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar) {
            findViewById<SeekBar>(ViewIds.fragment_cie1931_mode_isi_bar) -> {
                isiValue = progress
                // With notifications enabled the colour goes through applyColorMode; otherwise
                // only the BLE buffer is updated.
                if (mainActivity.bleController.isNotifyEnabled) {
                    applyColorMode(
                        "CIE",
                        floatArrayOf(
                            cieX,
                            cieY,
                            isiValue.toFloat()
                        )
                    )
                } else {
                    mainActivity.bleController.setBuffer(ColorCommands.fromXy(cieX, cieY, isiValue.toByte()))
                }
                // The label mirrors the progress because onTouch and readInputFields read
                // intensity from this text, not from the bar.
                findViewById<TextView>(ViewIds.fragment_cie1931_mode_isi_text).text = findViewById<SeekBar>(ViewIds.fragment_cie1931_mode_isi_bar).progress.toString()
                // Tints the cursor with the RGB preview of the current x/y at this intensity.
                val color = mainActivity.convertXyToRgb(cieX, cieY, progress.toFloat())
                findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).setColorFilter(Color.rgb(color[0], color[1], color[2]), PorterDuff.Mode.MULTIPLY)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Maps each touch on the chart to x/y, updates fields, cursor tint and BLE output, then moves
     * the cursor to the finger.
     */
    override fun onTouch(vi: View, e: MotionEvent): Boolean {
        // Raw coordinates are used because cie1931Rect holds global screen coordinates.
        val p = toCieCoordinates(PointF(e.rawX, e.rawY))
        cieX = p.x
        cieY = p.y
        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).setText(String.format("%.3f", cieX))
        findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).setText(String.format("%.3f", cieY))
        // Intensity is parsed from the label that onProgressChanged keeps in step with the bar.
        val gm = findViewById<TextView>(ViewIds.fragment_cie1931_mode_isi_text).text.toString().toFloat()

        val color = mainActivity.convertXyToRgb(p.x, p.y, gm)
        findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).setColorFilter(Color.rgb(color[0], color[1], color[2]), PorterDuff.Mode.MULTIPLY)

        // The colour is sent before the bounds check below, so a touch outside the chart still
        // updates cieX, cieY and the device.
        if (mainActivity.bleController.isNotifyEnabled) {
            applyColorMode(
                "CIE",
                floatArrayOf(
                    cieX,
                    cieY,
                    isiValue.toFloat()
                )
            )
        } else {
            mainActivity.bleController.setBuffer(ColorCommands.fromXy(cieX, cieY, isiValue.toByte()))
        }

        val x = e.rawX.toInt()
        val y = e.rawY.toInt()
        // Returning true only inside the chart means further events of a gesture are delivered
        // only if it starts inside the chart.
        return if (x in cie1931Rect.left..cie1931Rect.right && y <= cie1931Rect.bottom && y >= cie1931Rect.top) {
            val params = findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).layoutParams as RelativeLayout.LayoutParams
            // Uses the same offsets as moveCursor, but from the raw touch point instead of the
            // rounded chart coordinates.
            params.leftMargin = x - cursorSize.width / 2
            params.topMargin = y - (cursorSize.height) - rootRect.top + cursorAimH
            findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).layoutParams = params
            when (e.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> Unit // Do nothing
                else -> Unit // Do nothing
            }
            true
        } else {
            false
        }
    }

    /**
     * Re-reads the fields and tints the cursor to match them.
     */
    fun refreshCursorColor() {
        readInputFields()
        val color = mainActivity.convertXyToRgb(cieX, cieY, isiValue.toFloat())
        findViewById<ImageView>(ViewIds.fragment_cie1931_mode_cursor).setColorFilter(Color.rgb(color[0], color[1], color[2]), PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Parses the three fields into the current values; callers depend on it running before they
     * use cieX, cieY or isiValue.
     */
    fun readInputFields() {
        // Uses the default locale, like the String.format calls that fill the fields, so both
        // agree on the decimal separator.
        val format = NumberFormat.getInstance()
        cieX = format.parse(findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_x_text).text.toString()).toFloat()
        cieY = format.parse(findViewById<AppCompatEditText>(ViewIds.fragment_cie1931_mode_y_text).text.toString()).toFloat()
        isiValue = format.parse(findViewById<TextView>(ViewIds.fragment_cie1931_mode_isi_text).text.toString()).toInt()
    }

    // Looks a view up in the fragment's view and caches it until the view is destroyed
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewById(id: Int): T {
        // Builds the cache on first use.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var found = cache[id]
        // A null entry is looked up again each time, so ids not found earlier are retried.
        if (found == null) {
            val root = view ?: return null as T
            found = root.findViewById<View>(id)
            cache[id] = found
        }
        return found as T
    }
}
