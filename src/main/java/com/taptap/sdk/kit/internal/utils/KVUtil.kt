/*
 * Stores and reads integers in one private preferences file, opened through the SDK's context.
 */
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * Small values kept across launches, in the app's private preferences.
 */
object KVUtil {

    private val prefs get() = TapTapKit.getContext().getSharedPreferences("tap_sdk_kv", Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        // apply changes the values in memory at once and writes them to disk in the background.
        prefs.edit().putInt(key, value).apply()
    }
}
