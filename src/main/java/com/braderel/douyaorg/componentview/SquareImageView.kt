/*
 * Image view that sizes itself to a width-to-height ratio read from the ratioWidth and ratioHeight
 * XML attributes, falling back to 1:1 when they are absent.
 */
package com.braderel.douyaorg.componentview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.braderel.douyaorg.R

class SquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var ratioWidth = 1 //宽度占比
    private var ratioHeight = 1 //高度占比

    /**
     * 初始化自定义属性ratioWidth和ratioHeight
     */
    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView)
        try {
            ratioWidth = typedArray.getInt(R.styleable.SquareImageView_ratioWidth, ratioWidth)
            ratioHeight = typedArray.getInt(R.styleable.SquareImageView_ratioHeight, ratioHeight)
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle()
        }
    }

    /**
     * 以宽度测量，再按宽高占比缩小较长的一边
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both dimensions are measured from the width spec, so the starting box follows the width
        // constraint and the height spec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        // Keeps the side that already fits the ratio and shrinks the other with integer division;
        // e.g. ratio 4:3 on a 400x400 box gives 1200 < 1600, so the height becomes 400*3/4 = 300.
        if (measuredWidth * ratioHeight < measuredHeight * ratioWidth) {
            setMeasuredDimension(measuredWidth, measuredWidth * ratioHeight / ratioWidth)
        } else {
            setMeasuredDimension(measuredHeight * ratioWidth / ratioHeight, measuredHeight)
        }
    }
}
