package com.nordatra.rd.rgbpanel

import android.util.Log

/** Writes this text to the debug log. */
fun String.print() {
    Log.d("RgbPanel", this)
}
