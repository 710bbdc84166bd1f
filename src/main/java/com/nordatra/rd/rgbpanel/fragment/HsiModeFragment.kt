/*
 * Lets the user pick a colour on a hue/saturation wheel image, with three seek bars for H, S and
 * I, or by typing one value, and sends each change to the light over BLE. Every input path ends by
 * setting a bar's progress, so onProgressChanged is the one place that updates the hue, saturation
 * and intensity fields, moves the cursor, shows the xy values and sends the colour. The wheel maps
 * hue to an angle measured clockwise from the top and saturation to a distance from the centre.
 * angleBetween and the two cursor updaters apply that mapping in opposite directions. Bar
 * positions are saved in onPause and restored in onResume once layout has finished.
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
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ViewIds
import com.nordatra.rd.rgbpanel.ble.ColorCommands
import com.nordatra.rd.rgbpanel.dialog.ConfigStore
import org.json.JSONObject
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * Acts as the listener for the three bars, the wheel image and the three value labels, so each
 * callback first works out which view fired by comparing it with a fresh findViewById lookup.
 */
class HsiModeFragment : ColorSelectionFragment(), SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener {
    /**
     * The hue, saturation and intensity fields copy the bars' progress and are written only in
     * onProgressChanged. The cursor updaters and the conversion read them from there, so any new
     * input path must go through a bar to keep them in step.
     */
    private var hue = 0
    private var saturation = 0
    private var intensity = 0

    // distance between bottom of cursor and center point
    private var cursorOffset = 0

    init {
        setBleVisible(true)
    }

    /**
     * Reads the bars rather than the three fields. The restore in onResume writes these same
     * values back to the bars, and that raises onProgressChanged, which rebuilds the fields.
     */
    override fun onPause() {
        super.onPause()
        val configJson = JSONObject()
        // Saves the bars' progress rather than the fields, keyed under hsiKey, so onResume can
        // restore it.
        configJson.put(ConfigStore.keys.hKey, (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar).progress)
        configJson.put(ConfigStore.keys.sKey, (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar).progress)
        configJson.put(ConfigStore.keys.iKey, (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_bar) as SeekBar).progress)
        mainActivity.config.putFragment(ConfigStore.keys.hsiKey, configJson)
        mainActivity.config.save()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Listeners are attached on every resume, not once at creation. The keyboard entry handler
     * below is rebuilt each time as well.
     */
    override fun onResume() {
        super.onResume()
        mainActivity.supportActionBar?.setTitle(R.string.lobby_mode_hsi)
        mainActivity.supportActionBar?.setSubtitle(R.string.lobby_group2)

        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar).setOnSeekBarChangeListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar).setOnSeekBarChangeListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_bar) as SeekBar).setOnSeekBarChangeListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).setOnTouchListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_text) as TextView).setOnClickListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_text) as TextView).setOnClickListener(this)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_text) as TextView).setOnClickListener(this)

        (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {

            // Handles only the Done action; returning false for any other action leaves it to the
            // default handling. The label in textViewHSI, set by onClick, chooses which bar
            // receives the typed value.
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val seekBar: SeekBar?
                    val tv = (requireView().findViewById<View>(ViewIds.textViewHSI) as TextView)
                    when (tv.text) {
                        "H" -> {
                            // Hue accepts up to 360. Empty input, or input above the limit, is
                            // replaced by the current value shown on that bar's label. Example:
                            // with the label at "120", typing 400 gives 400 > 360, so the field
                            // becomes "120" and the bar stays at 120.
                            if ((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text == null ||
                                    (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.isEmpty() ||
                                    Integer.parseInt((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.toString()) > 360)
                                (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_text) as TextView).text)
                            seekBar = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar)
                        }
                        "S" -> {
                            // Saturation is limited to 100; out-of-range or empty input falls back
                            // to the S label's current text.
                            if ((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text == null ||
                                    (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.isEmpty() ||
                                    Integer.parseInt((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.toString()) > 100)
                                (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_text) as TextView).text)
                            seekBar = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar)

                        }
                        "I" -> {
                            if ((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text == null ||
                                    (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.isEmpty() ||
                                    Integer.parseInt((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.toString()) > 100)
                                (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_text) as TextView).text)
                            seekBar = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_bar) as SeekBar)
                        }
                        else -> seekBar = null
                    }
                    // Setting progress here raises onProgressChanged, which updates the field,
                    // moves the cursor and sends the colour. The lines after it undo the
                    // visibility swap made in onClick.
                    if (seekBar != null)
                        seekBar.progress = Integer.parseInt((requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).text.toString())
                    (requireView().findViewById<View>(ViewIds.LLHSI) as LinearLayout).visibility = View.GONE
                    (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).visibility = View.VISIBLE
                    (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).visibility = View.VISIBLE
                    (requireView().findViewById<View>(ViewIds.LLH) as LinearLayout).visibility = View.VISIBLE
                    (requireView().findViewById<View>(ViewIds.LLS) as LinearLayout).visibility = View.VISIBLE
                    (requireView().findViewById<View>(ViewIds.LLI) as LinearLayout).visibility = View.VISIBLE
                    // Returning true marks the Done action as handled once the entry row is hidden
                    // again.
                    hideKeyboard(requireView().findViewById(ViewIds.editTextHSI))
                    return true
                } else {
                    return false
                }
            }

        })

        // optInt falls back to 0 for any key that is missing, so a first run with no saved config
        // starts at hue 0, saturation 0 and intensity 0.
        val configJson = mainActivity.config.getFragment(ConfigStore.keys.hsiKey)
        val hProgress = configJson.optInt(ConfigStore.keys.hKey, 0)
        val sProgress = configJson.optInt(ConfigStore.keys.sKey, 0)
        val iProgress = configJson.optInt(ConfigStore.keys.iKey, 0)

        // Make sure layout is finished.
        view?.post(object : Runnable {
            // Cursor placement needs measured sizes and global rects, so the progress is applied
            // only after layout. Each assignment raises onProgressChanged, and each of those sends
            // the colour.
            override fun run() {
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar).progress = hProgress
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar).progress = sProgress
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_bar) as SeekBar).progress = iProgress
            }
        })
    }

    /**
     * Gives the screen angle of p2 around p1 in whole degrees, with 0 straight up and values
     * rising clockwise, in the range 0 to 359. Screen y grows downward, so an angle measured from
     * +x toward +y already turns clockwise on screen.
     */
    fun angleBetween(p1: PointF, p2: PointF): Float {
        val yDiff = p2.y - p1.y
        val xDiff = p2.x - p1.x
        // atan of |dy/dx| yields only 0 to π/2. The quadrant checks below widen it to 0 to 2π, and
        // a vertical line is handled here to avoid dividing by zero.
        var angle = if (xDiff == 0f) (Math.PI / 2).toFloat() else atan(Math.abs(yDiff / xDiff))

        if (xDiff < 0 && yDiff >= 0) {
            angle = Math.PI.toFloat() - angle
        } else if (xDiff < 0 && yDiff < 0) {
            angle = Math.PI.toFloat() + angle
        } else if (xDiff >= 0 && yDiff < 0) {
            angle = (Math.PI * 2).toFloat() - angle
        }
        // Example: a touch directly above the centre has dx = 0 and dy < 0. That gives π/2, then
        // 2π − π/2 = 270°, and 270 − 270 = 0. A touch to the right gives 0°, then −270 + 360 = 90.
        // A touch exactly on the centre gives π/2, which becomes 90 − 270 + 360 = 180.
        var degree = (Math.rint((angle / (Math.PI * 2).toFloat() * 360).toDouble())).toFloat()
        degree -= 270
        if (degree < 0)
            degree += 360
        return degree
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hsi_mode, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val density = resources.displayMetrics.density
        // Converts 11.5 dp to pixels, for example 23 px at density 2. This is done in onAttach
        // because resources need an attached context.
        cursorOffset = (11.5f * density).toInt()
    }

    /**
     * Returns the plain Euclidean distance in pixels. onTouch divides it by the wheel radius to
     * get the saturation percentage.
     */
    fun distanceBetween(p1: PointF, p2: PointF): Float {
        return sqrt((Math.pow((p1.x - p2.x).toDouble(), 2.0)).toFloat() + (Math.pow((p1.y - p2.y).toDouble(), 2.0)).toFloat())
    }

    /**
     * Reverses angleBetween: subtracting 90° puts hue 0 at the top, because sin(−90°) = −1 moves
     * the point upward on screen. Hue 90 lands on the right. The angle comes from the parameter,
     * while the radius comes from the saturation field.
     */
    fun updateHueCursor(hue: Int) {
        val dRadian = Math.toRadians((hue - 90).toDouble())
        val cursorCoord = PointF()
        val imageViewCoord = Rect()
        val layoutViewCoord = Rect()
        val cursorViewSize = Size((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).width,
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).height)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).getGlobalVisibleRect(imageViewCoord)
        requireView().getGlobalVisibleRect(layoutViewCoord)
        val centerCoord = PointF((imageViewCoord.left + imageViewCoord.right) / 2f,
                (imageViewCoord.top + imageViewCoord.bottom) / 2f)
        // The usable radius is 95.5% of half the image width. Example: a 400 px wide image has a
        // radius of 191, so saturation 50 places the cursor 95.5 px from the centre.
        val distance = ((saturation / 100f) * (imageViewCoord.width() * 0.955f / 2)).toDouble()

        cursorCoord.x = (centerCoord.x + distance * Math.cos(dRadian)).toFloat()
        cursorCoord.y = (centerCoord.y + distance * Math.sin(dRadian)).toFloat()

        val layoutParams = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = (cursorCoord.x - cursorViewSize.width/2).toInt()
        // The centre is in global coordinates, so the layout's global top is subtracted to get a
        // margin inside the layout. The cursor height is also subtracted so that its bottom edge
        // sits at the point, and then cursorOffset is added back.
        layoutParams.topMargin = (cursorCoord.y - cursorViewSize.height - layoutViewCoord.top + cursorOffset).toInt()

        // Point to cursor correctly. The cursor top margin is set by bottom of cursor.

        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams = layoutParams
    }

    /**
     * Uses the same geometry as updateHueCursor, but takes saturation from the parameter and the
     * angle from the hue field. onProgressChanged sets the field before calling it, so both
     * methods agree on the position.
     */
    fun updateSaturationCursor(saturation: Int) {
        val cursorCoord = PointF()
        val imageViewCoord = Rect()
        val layoutViewCoord = Rect()
        val cursorViewSize = Size((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).width,
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).height)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).getGlobalVisibleRect(imageViewCoord)
        requireView().getGlobalVisibleRect(layoutViewCoord)
        val centerCoord = PointF((imageViewCoord.left + imageViewCoord.right) / 2f,
                (imageViewCoord.top + imageViewCoord.bottom) / 2f)
        val distance = (saturation / 100f) * (imageViewCoord.width() * 0.955f / 2)
        val dRadian = Math.toRadians((hue - 90).toDouble())

        cursorCoord.x = (centerCoord.x + distance * Math.cos((dRadian))).toFloat()
        cursorCoord.y = (centerCoord.y + distance * Math.sin(dRadian)).toFloat()

        val layoutParams = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = (cursorCoord.x - cursorViewSize.width / 2).toInt()
        layoutParams.topMargin = (cursorCoord.y - cursorViewSize.height - layoutViewCoord.top + cursorOffset).toInt()
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams = layoutParams
    }

    /**
     * Swaps the wheel for the single-value entry row. It sets the H/S/I label that onEditorAction
     * later reads and fills the field with that component's current value. The hidden views are
     * made visible again only on Done.
     */
    override fun onClick(view: View?) {
        if (view == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_text) as TextView)) {
            (requireView().findViewById<View>(ViewIds.textViewHSI) as TextView).text = "H"
            (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_text) as TextView).text)

        } else if (view == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_text) as TextView)) {
            (requireView().findViewById<View>(ViewIds.textViewHSI) as TextView).text = "S"
            (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_text) as TextView).text)

        } else if (view == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_text) as TextView)) {
            (requireView().findViewById<View>(ViewIds.textViewHSI) as TextView).text = "I"
            (requireView().findViewById<View>(ViewIds.editTextHSI) as EditText).setText((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_text) as TextView).text)
        }
        (requireView().findViewById<View>(ViewIds.LLHSI) as LinearLayout).visibility = View.VISIBLE
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.LLH) as LinearLayout).visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.LLS) as LinearLayout).visibility = View.GONE
        (requireView().findViewById<View>(ViewIds.LLI) as LinearLayout).visibility = View.GONE
    }

    /**
     * Called for user drags and for progress set in code alike. The bar that fired updates its
     * label and field first, and then the combined colour is rebuilt from all three fields.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar)) {
            (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_text) as TextView).text = progress.toString()
            hue = progress // 0-360
            updateHueCursor(hue)

        } else if (seekBar == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar)) {
            (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_text) as TextView).text = progress.toString()
            saturation = progress // 0-100
            updateSaturationCursor(saturation)

        } else if (seekBar == (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_bar) as SeekBar)) {
            (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_i_text) as TextView).text = progress.toString()
            intensity = progress // 0-100
        }

        // Every change is converted and sent, including programmatic ones from the restore in
        // onResume, from onTouch and from the numeric entry.
        val hsi = intArrayOf(hue, saturation, intensity)
        val rgb = IntArray(3)
        val xy = FloatArray(2)
        mainActivity.nativeConvertHsiToRgb(hsi, rgb)
        mainActivity.nativeConvertRgbToXy(rgb, xy)

        // Rounds each xy value to three decimals. Example: 0.31274 becomes 312.74, which rint
        // turns into 313 and then 0.313.
        val factor = 1000f
        xy[0] = (Math.rint((xy[0] * factor).toDouble())).toFloat() / factor
        xy[1] = (Math.rint((xy[1] * factor).toDouble())).toFloat() / factor
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_x_text) as AppCompatEditText).setText(String.format("%.3f", xy[0]))
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_y_text) as AppCompatEditText).setText(String.format("%.3f", xy[1]))
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.MULTIPLY)

        // With notify enabled, the colour goes through applyColorMode as floats. Otherwise a
        // command is placed in the controller's buffer. In that path saturation and intensity fit
        // in a byte because they are at most 100, while hue stays an Int since it can reach 360.
        if (mainActivity.bleController.isNotifyEnabled) {
            applyColorMode("HSI", floatArrayOf(hue.toFloat(), saturation.toFloat(), intensity.toFloat()))
        } else {
            mainActivity.bleController.setBuffer(ColorCommands.fromHsi(hue, saturation.toByte(), intensity.toByte()))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Both rawX/rawY and getGlobalVisibleRect are screen coordinates, so the touch and the wheel
     * centre can be compared directly.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val imageViewCoord = Rect()
        val layoutViewCoord = Rect()
        val cursorViewSize = Size((requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).width,
                (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).height)
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_img) as ImageView).getGlobalVisibleRect(imageViewCoord)
        requireView().getGlobalVisibleRect(layoutViewCoord)
        val centerCoord = PointF((imageViewCoord.left + imageViewCoord.right) / 2f,
                (imageViewCoord.top + imageViewCoord.bottom) / 2f)
        val touchCoord = PointF(event.rawX, event.rawY)
        val angle = angleBetween(centerCoord, touchCoord).toInt()
        val distance = distanceBetween(centerCoord, touchCoord)
        var distanceProgressPercent: Float = 100f
        val baseSaturationRadius = (imageViewCoord.width() * 0.955f / 2)
        // The distance becomes a percentage of the wheel radius. Example: a 191 px radius with a
        // touch 95.5 px away gives 50. Touches beyond the rim give more than 100, and the bar
        // keeps that within its own range.
        distanceProgressPercent *= distance / baseSaturationRadius
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_h_bar) as SeekBar).progress = angle
        (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_s_bar) as SeekBar).progress = distanceProgressPercent.toInt()

        // Setting the bars above has already moved the cursor through onProgressChanged. Inside
        // the image's bounding rectangle, the cursor is then placed exactly under the finger,
        // replacing the computed position.
        val touchX: Int = event.rawX.toInt()
        val touchY: Int = event.rawY.toInt()
        if (touchX >= imageViewCoord.left && touchX <= imageViewCoord.right &&
                touchY <= imageViewCoord.bottom && touchY >= imageViewCoord.top) {
            val layoutParams = (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.leftMargin = touchX - cursorViewSize.width / 2
            layoutParams.topMargin = (touchY - cursorViewSize.height - layoutViewCoord.top + cursorOffset)

            // Point to cursor correctly. The cursor top margin is set by bottom of cursor.
            (requireView().findViewById<View>(ViewIds.fragment_hsi_mode_cursor) as ImageView).layoutParams = layoutParams
            return true
        }
        // Touches outside the rectangle still change the bars but leave the cursor where the bar
        // update put it. Returning false on a down event means Android delivers no further events
        // from that gesture.
        return false
    }
}
