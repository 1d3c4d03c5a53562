/*
 * A ViewPager that ignores all touch input: both overrides return false, so swipes are neither
 * intercepted from child views nor handled here, and pages change only when code sets them.
 */
package com.braderel.douyaorg.componentview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NoScrollViewPager : ViewPager {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    override fun onInterceptTouchEvent(event: MotionEvent) = false
    override fun onTouchEvent(event: MotionEvent) = false
}
