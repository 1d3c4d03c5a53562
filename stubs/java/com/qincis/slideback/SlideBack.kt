// Stand-in for SlideBack (com.qincis.slideback), which no registry here serves: once attached to
// an activity, a swipe that starts at the screen's left edge and moves right calls onSlide's
// listener, or the activity's onBackPressed when none is set.
package com.qincis.slideback

import android.app.Activity
import android.view.MotionEvent
import android.view.Window

fun interface OnSlide {
    fun onSlideBack()
}

class SlideBack private constructor() {
    private var listener: OnSlide? = null

    fun onSlide(listener: OnSlide): SlideBack = apply { this.listener = listener }

    fun attachToActivity(activity: Activity): SlideBack = apply {
        val original = activity.window.callback
        val density = activity.resources.displayMetrics.density
        var startX = -1f
        activity.window.callback = object : Window.Callback by original {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startX = if (event.x < EDGE_DP * density) event.x else -1f
                    MotionEvent.ACTION_UP -> if (startX >= 0 && event.x - startX > SWIPE_DP * density) {
                        startX = -1f
                        listener?.onSlideBack() ?: activity.onBackPressed()
                        return true
                    }
                }
                return original.dispatchTouchEvent(event)
            }
        }
    }

    companion object {
        private const val EDGE_DP = 24
        private const val SWIPE_DP = 80

        @JvmStatic
        fun create(): SlideBack = SlideBack()
    }
}
