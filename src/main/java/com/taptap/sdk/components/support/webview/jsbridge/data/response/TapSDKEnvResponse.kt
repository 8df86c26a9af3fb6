package com.taptap.sdk.components.support.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

/**
 * The device and SDK environment the page adapts to.
 */
@Serializable
internal class TapSDKEnvResponse(
    val deviceBrand: String,
    val deviceModelInfo: String,
    val osVersionInfo: String,
    val sdkVersionInt: Int,
    val sdkVersionName: String,
    val sysLangName: String,
    val sysLangCode: String,
    val themeMode: String,
    val defaultScreenOrientation: Int,
    val isSharingEnabled: Boolean,
)
