/*
 * Reports device and SDK environment details to web content over the JS bridge. handle fills a
 * TapSDKEnvResponse from Build fields, the locale helpers, the themeText extension, the configured
 * screen orientation and the sharing flag given at construction. It then returns that object
 * serialized as JSON.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.Context
import android.os.Build
import android.util.Log
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.components.support.webview.jsbridge.data.response.TapSDKEnvResponse
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.extensions.themeText
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * description: The Tap SDK env info handler
 */

internal class TapSdkEnvHandler(
    override val action: String,
    override val context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val isSharingEnabled: Boolean,
) : JSHandler {

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        // sysLangName comes from the current locale's display name while sysLangCode comes from a
        // different helper, the preferred language. sdkVersionName is a fixed "1.0.0".
        val env = TapSDKEnvResponse(
            deviceBrand = Build.MANUFACTURER,
            deviceModelInfo = Build.MODEL,
            osVersionInfo = Build.VERSION.RELEASE,
            sdkVersionInt = Build.VERSION.SDK_INT,
            sdkVersionName = "1.0.0",
            sysLangName = CommonUtils.getCurrentLocale().displayName,
            sysLangCode = TapLocalizeUtil.getPreferredLanguage().language,
            themeMode = themeText,
            defaultScreenOrientation = sdkOptions.screenOrientation,
            isSharingEnabled = isSharingEnabled
        )

        val envJsonString = Json.encodeToString(env)
        // The full environment JSON is written to the info log on every call.
        Log.i("TapSdkEnvHandler", "env: $envJsonString")
        // Success is always true, and the request data is never read.
        return JS2NativeResponse(
            isSuccess = true,
            data = envJsonString
        )
    }
}
