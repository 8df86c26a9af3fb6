package com.taptap.sdk.components.support.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

/**
 * The parameters the page needs to call the SDK's APIs itself.
 */
@Serializable
internal class CommonResponse(
    val trackUA: String,
    val platform: String,
    val appName: String,
    val gameVersion: String,
    val osType: String,
    val clientId: String,
    val clientToken: String,
    val accessToken: String?,
    val xDeviceId: String,
)
