/*
 * Answers a web page's request for the common parameters it needs when calling Tap APIs. handle
 * collects the tracking UA, the client credentials from the SDK options, the access token given at
 * construction and the device id into a CommonResponse. It serializes that object and adds a
 * request timestamp.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.CommonResponse
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * description: The Tap SDK's JS API base params.
 */

internal class TapSdkCommonParamsHandler(
    override val action: String,
    override val context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val accessToken: String?
) : JSHandler {

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val trackUA = PlatformXUA.getTrackUA()
        val clientId = sdkOptions.clientId
        val clientToken = sdkOptions.clientToken
        // The device id is read with the kit's global context, not this handler's context, and a
        // null id is sent as an empty string.
        val xDeviceId = TapIdentifierUtil.getDeviceId(TapTapKit.getContext())
        // platform, appName, gameVersion and osType are fixed strings, identical on every call.
        val commonResponse = CommonResponse(
            trackUA = trackUA,
            platform = "Android",
            appName = "TapLeaderboard",
            gameVersion = "1.0.0",
            osType = "Android",
            clientId = clientId,
            clientToken = clientToken,
            accessToken = accessToken,
            xDeviceId = xDeviceId ?: ""
        )

        // The serialized CommonResponse is reparsed as a JSONObject so that an X-Tap-Ts key can be
        // added; it holds whole seconds, so 12345999 ms becomes "12345".
        val jsonResponse = JSONObject(Json.encodeToString(commonResponse))
            .put("X-Tap-Ts", (TapTime.currentTimeInMillis / 1000).toString())
            .toString()

        // Success is always reported, and failures in the steps above surface only as exceptions.
        return JS2NativeResponse(
            isSuccess = true,
            data = jsonResponse
        )
    }
}
