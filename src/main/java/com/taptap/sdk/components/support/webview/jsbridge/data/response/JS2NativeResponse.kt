package com.taptap.sdk.components.support.webview.jsbridge.data.response

/**
 * A handler's answer to the page: whether it succeeded, an error message, and a JSON payload.
 */
data class JS2NativeResponse(
    val isSuccess: Boolean,
    val message: String? = null,
    val data: String? = null,
)
