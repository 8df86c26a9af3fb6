package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

/** Density-independent pixels to pixels. */
fun Int.getDp(): Float = this * TapTapKit.getContext().resources.displayMetrics.density

val Int.dp: Float
    @JvmName("dpOf") get() = getDp()
