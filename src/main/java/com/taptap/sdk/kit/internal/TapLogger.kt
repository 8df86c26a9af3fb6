/*
 * Logs errors and info to logcat, under a caller's tag or the SDK's own.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

private const val TAG = "TapSDK"

object TapLogger {

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        // A null message is logged as empty text.
        Log.e(tag, message.orEmpty(), throwable)
    }
}

fun logError(message: String, throwable: Throwable? = null) {
    Log.e(TAG, message, throwable)
}

fun logInfo(message: String) {
    Log.i(TAG, message)
}
