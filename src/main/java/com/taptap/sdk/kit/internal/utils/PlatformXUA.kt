/*
 * Builds a tracking user-agent string from platform, OS, device model, app package and version,
 * language and device id.
 */
package com.taptap.sdk.kit.internal.utils

import android.os.Build
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.net.URLEncoder
import java.util.Locale

object PlatformXUA {

    /**
     * Who makes a tracked request: platform, app and device as URL-encoded key=value pairs joined by '&'.
     */
    @Suppress("DEPRECATION")
    fun getTrackUA(): String {
        val context = TapTapKit.getContext()
        // Flags 0: only the basic package info is needed for the version fields.
        val app = context.packageManager.getPackageInfo(context.packageName, 0)
        // Insertion order is kept, so the fields always appear as listed. Only values are
        // URL-encoded: model Pixel 7 becomes model=Pixel+7. A missing version name or device id
        // gives an empty value.
        return linkedMapOf(
            "platform" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            "model" to Build.MODEL,
            "app" to context.packageName,
            "app_version" to app.versionName.orEmpty(),
            "app_version_code" to app.versionCode.toString(),
            "lang" to Locale.getDefault().toLanguageTag(),
            "device_id" to TapIdentifierUtil.getDeviceId(context).orEmpty(),
        ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }
}
