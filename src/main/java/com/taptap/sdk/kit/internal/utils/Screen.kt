/*
 * Gives the display height in pixels from the given context, and converts dp to pixels with the
 * SDK context's density: 8.dp at density 2.5 is 20f.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

/** Density-independent pixels to pixels. */
val Int.dp: Float
    get() = this * TapTapKit.getContext().resources.displayMetrics.density
