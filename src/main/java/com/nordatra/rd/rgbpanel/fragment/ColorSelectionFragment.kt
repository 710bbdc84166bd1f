/*
 * Base fragment for the panel screens: it binds to the hosting MainActivity on attach, writes
 * color settings into the per-item maps of the activity's bleController, and resets the action bar
 * on resume. applyColorMode walks items 1 to 16. For each selected, unlocked item it records the
 * mode and parameters and builds the payload through putColorByMode. Subclasses set the menu flags
 * before resuming and override clearCache, which runs when the view is destroyed.
 */
package com.nordatra.rd.rgbpanel.fragment

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.nordatra.rd.rgbpanel.MainActivity
import com.nordatra.rd.rgbpanel.R
import com.nordatra.rd.rgbpanel.ble.ColorCommands

open class ColorSelectionFragment : Fragment() {
    /**
     * Set in onAttach; reading it earlier throws because the lateinit is still unset.
     */
    lateinit var mActivity: MainActivity

    // Menu item visibility tracking
    private var bleVisible = false
    private var saveVisible = false

    // Generic color parameter dispatch
    private fun putColorByMode(mode: String, colorParameters: FloatArray, item: Int) {
        val bc = mActivity.bleController
        val colorMap = bc.payloads
        when (mode) {
            "CCT" -> colorMap[item] = ColorCommands.fromCct(
                colorParameters[0].toInt(), colorParameters[1], colorParameters[2].toInt().toByte())
            "HSI" -> colorMap[item] = ColorCommands.fromHsi(
                colorParameters[0].toInt(), colorParameters[1].toInt().toByte(), colorParameters[2].toInt().toByte())
            "RGB" -> colorMap[item] = ColorCommands.fromRgb(
                colorParameters[0].toInt().toByte(), colorParameters[1].toInt().toByte(), colorParameters[2].toInt().toByte())
            "EFFECT" -> colorMap[item] = ColorCommands.fromEffect(
                colorParameters[0].toInt().toByte(), colorParameters[1].toInt().toByte(), colorParameters[2].toInt().toByte())
            else -> colorMap[item] = ColorCommands.fromXy(
                colorParameters[0], colorParameters[1], colorParameters[2].toInt().toByte())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mActivity.supportActionBar?.title = ""
        mActivity.supportActionBar?.subtitle = ""
        val menu = mActivity.menu
        val menu_ble = menu?.findItem(R.id.action_ble)
        menu_ble?.isVisible = bleVisible
        // A non-null device counts as connected; the icon and title are refreshed on every resume.
        if (mActivity.bleController.device != null) {
            menu_ble?.setIcon(R.drawable.icon_bluetooth_connected)
            menu_ble?.setTitle(R.string.action_ble_connected)
        } else {
            menu_ble?.setIcon(R.drawable.icon_bluetooth_disconnected)
            menu_ble?.setTitle(R.string.action_ble_disconnected)
        }
        mActivity.menu?.findItem(R.id.action_save)?.isVisible = saveVisible
        mActivity.callback = null
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Casting the activity means that hosting this fragment anywhere but MainActivity fails
        // here with a ClassCastException.
        mActivity = getActivity() as MainActivity
    }

    fun applyColorMode(mode: String, colorParameters: FloatArray) {
        val bc = mActivity.bleController
        val selectedMap = bc.sensorFlags
        val lockedMap = bc.ackFlags
        val modeMap = bc.names
        val paramMap = bc.floatValues
        // A key absent from either flag map counts as false, so such items are skipped.
        for (item in 1..16){
            val selected = selectedMap[item] ?: false
            val locked = lockedMap[item] ?: false
            if(selected && !locked) {
                modeMap[item] = mode
                // The same array instance is stored for every matching item, so changing it later
                // changes all of them.
                paramMap[item] = colorParameters
                putColorByMode(mode, colorParameters, item)
            }
        }
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    fun hideKeyboard(view: View) {// hide the soft keyboard for the given view's window
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    open fun clearCache() {}

    val mainActivity: MainActivity get() = mActivity

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View")

    /**
     * Takes effect at the next onResume, which is where both flags are applied to the menu.
     */
    fun setBleVisible(visible: Boolean) { bleVisible = visible }
    fun setSaveVisible(visible: Boolean) { saveVisible = visible }
}
