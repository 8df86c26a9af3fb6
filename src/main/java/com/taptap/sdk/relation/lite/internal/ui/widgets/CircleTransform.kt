/*
 * Picasso transformation that returns a new circular bitmap and recycles the bitmaps it no longer
 * needs, as Picasso requires when a transformation changes the image.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to its centre square and then to the circle inside it.
 */
internal class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // Example: a 300x200 image gives size 200 and a crop starting at x 50, y 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        // createBitmap can return source itself when the crop is the whole image, so source is
        // recycled only if a copy was made.
        if (square != source) source.recycle()
        val circle = Bitmap.createBitmap(size, size, square.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        square.recycle()
        return circle
    }

    override fun key(): String = "circle"
}
