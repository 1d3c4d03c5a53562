/*
 * Clips drawing to a circle centred in the view with a radius of half the shorter side, so a 200 x
 * 120 view shows a circle 120 px wide; CENTER_CROP fills it without distortion.
 */
package com.braderel.douyaorg.componentview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/** An ImageView drawn inside the largest circle that fits it (round avatars). */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {
    private val clip = Path()

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    override fun onDraw(canvas: Canvas) {
        // Rebuilt on every draw so it follows size changes; save and restore keep the clip off
        // later drawing.
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}
