/*
 * Reads device facts from Build and the display metrics.
 */
package com.braderel.douyaorg.utils

import android.content.Context
import android.os.Build

object SystemUtil {
    /** The device's model name, e.g. "Pixel 7". */
    @JvmStatic
    fun getSystemModel(): String = Build.MODEL

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * Adding 0.5 rounds to nearest: 3dp at density 2.75 is 8.25, giving 8.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
