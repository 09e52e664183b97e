/*
 * Gives the screen's size in pixels. Width and height come from the resources' display metrics,
 * which can leave out the system bars; the real height comes from the default display.
 */
package com.tallario.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object ScreenUtil {
    fun getScreenWidth(context: Context) = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context) = context.resources.displayMetrics.heightPixels

    // The whole display's height, status and navigation bars included.
    @Suppress("DEPRECATION")
    fun getScrRealHeight(context: Context): Int {
        // getRealMetrics fills this object in place.
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }
}
