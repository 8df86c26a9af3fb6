/*
 * Clips the image to a rounded rectangle rebuilt on every draw; setCornerType chooses which
 * corners round and redraws.
 */
package com.taptap.sdk.components.support.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An image with rounded corners: corner type 0 rounds all four, 1 none, 2 the top two.
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    private var cornerType = 0
    private val clip = Path()

    fun setCornerType(type: Int) {
        cornerType = type
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // 12 dp in pixels: 24 at density 2.
        val r = 12 * resources.displayMetrics.density
        val top = if (cornerType == 1) 0f else r
        // Any type other than 0 and 1, such as 3, rounds like 2.
        val bottom = if (cornerType == 0) r else 0f
        clip.reset()
        // The radii go in pairs from top-left clockwise, so the first four values are the top
        // corners.
        clip.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom),
            Path.Direction.CW
        )
        canvas.clipPath(clip)
        super.onDraw(canvas)
    }
}
