/*
 * Small View and resource helpers that read density, configuration and colors from the application
 * context held by TapTapKit.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Configuration
import android.graphics.Outline
import android.os.SystemClock
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.ColorRes
import com.taptap.sdk.kit.internal.TapTapKit

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/**
 * Ignores a click that comes within 500 ms of the last one this listener took.
 */
fun View.setDebounceClickListener(block: (View) -> Unit) {
    // Kept per listener, so each view debounces on its own; zero lets the first click through.
    // E.g. clicks at 1000, 1300 and 1600 ms: 1300 is dropped, and 1600 passes because only taken
    // clicks update lastClick.
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < 500) return@setOnClickListener
        lastClick = now
        block(it)
    }
}

/** Clips the view to the oval that fills its bounds. */
fun View.applyCircleOutline() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Bounds that aren't square give an ellipse.
            outline.setOval(0, 0, view.width, view.height)
        }
    }
    // Without clipToOutline the outline only shapes shadows.
    clipToOutline = true
}

/** Density-independent pixels to pixels, rounded. */
fun Float.toPx(): Int = (this * TapTapKit.getContext().resources.displayMetrics.density + 0.5f).toInt()

/** Whether the app is laid out in landscape now. */
fun isLandscape(): Boolean =
    TapTapKit.getContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Resolved with the application context's theme.
 */
fun getColorRes(@ColorRes id: Int): Int = TapTapKit.getContext().getColor(id)
