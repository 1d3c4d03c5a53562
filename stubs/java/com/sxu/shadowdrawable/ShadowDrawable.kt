// Stand-in for ShadowDrawable (com.sxu.shadowdrawable), which no registry here serves: a rounded
// background of one colour with a shadow of another, offset and blurred by the given radii.
package com.sxu.shadowdrawable

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

class ShadowDrawable(private val bgColor: Int, private val shapeRadius: Int, private val shadowColor: Int,
                     private val shadowRadius: Int, private val offsetX: Int, private val offsetY: Int) : Drawable() {
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = shadowColor
        if (shadowRadius > 0) maskFilter = BlurMaskFilter(shadowRadius.toFloat(), BlurMaskFilter.Blur.NORMAL)
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val rect = RectF((b.left + shadowRadius - offsetX).toFloat(), (b.top + shadowRadius - offsetY).toFloat(),
            (b.right - shadowRadius - offsetX).toFloat(), (b.bottom - shadowRadius - offsetY).toFloat())
        canvas.drawRoundRect(RectF(rect).apply { offset(offsetX.toFloat(), offsetY.toFloat()) },
            shapeRadius.toFloat(), shapeRadius.toFloat(), shadowPaint)
        canvas.drawRoundRect(rect, shapeRadius.toFloat(), shapeRadius.toFloat(), bgPaint)
    }

    override fun setAlpha(alpha: Int) {
        shadowPaint.alpha = alpha
        bgPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bgPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        @JvmStatic
        fun setShadowDrawable(view: View, bgColor: Int, shapeRadius: Int, shadowColor: Int,
                              shadowRadius: Int, offsetX: Int, offsetY: Int) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            view.background = ShadowDrawable(bgColor, shapeRadius, shadowColor, shadowRadius, offsetX, offsetY)
        }
    }
}
