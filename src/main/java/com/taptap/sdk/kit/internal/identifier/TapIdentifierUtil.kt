/*
 * Reads the device's ANDROID_ID, as empty text or null when the system gives none.
 */
package com.taptap.sdk.kit.internal.identifier

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object TapIdentifierUtil {

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * Empty becomes null here.
     */
    fun getDeviceId(context: Context): String? =
        getAndroidID(context).ifEmpty { null }
}
