/*
 * Small colour helpers for views.
 */
package com.taptap.sdk.common.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

object ColorUtils {

    /** Parses "RRGGBB" or "AARRGGBB", with or without a leading '#'; throws on anything else. */
    fun parseColor(color: String): Int = Color.parseColor(if (color.startsWith("#")) color else "#$color")
}

/**
 * Lays a gradient over the image, clear at the top and [color] at the bottom.
 */
fun ImageView.addGradientOverlay(color: Int) {
    // Setting foreground replaces any earlier one, so a second call leaves only the latest
    // gradient.
    foreground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, color))
}
