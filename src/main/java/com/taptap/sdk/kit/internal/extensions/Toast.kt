/*
 * Posts toasts to the main thread, so any thread may call it.
 */
package com.taptap.sdk.kit.internal.extensions

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * Shows a short toast from any thread; a null or empty message shows nothing.
 */
fun showToast(message: String?) {
    if (message.isNullOrEmpty()) return
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(TapTapKit.getContext(), message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Both functions take a String on the JVM, so this one needs another name.
 */
@JvmName("showToastOf")
fun String?.showToast() = showToast(this)
