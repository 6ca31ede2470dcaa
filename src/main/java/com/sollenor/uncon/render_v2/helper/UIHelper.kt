/*
 * Small view helpers: a density-based dp-to-pixel conversion and a flag set for overlay windows.
 */
package com.sollenor.uncon.render_v2.helper

import android.content.Context
import android.util.TypedValue
import android.view.WindowManager

/**
 * Adding 0.5 before truncating rounds non-negative results to the nearest pixel: 10dp at density
 * 2.75 gives 27.5, then 28.
 */
fun Context.dp2px(dp: Int): Int {
    return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(), this.resources.displayMetrics) + 0.5f).toInt()
}

// WindowManager.LayoutParams flags for a touchable overlay window
val canTouchFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
        WindowManager.LayoutParams.FLAG_FULLSCREEN
