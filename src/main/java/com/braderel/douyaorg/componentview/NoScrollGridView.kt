package com.braderel.douyaorg.componentview

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/** A GridView that measures its full height, for use inside a ScrollView. */
class NoScrollGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    GridView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures with AT_MOST near the largest size a MeasureSpec can hold, since its top two
        // bits store the mode, so every row is laid out and the outer ScrollView does the
        // scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
