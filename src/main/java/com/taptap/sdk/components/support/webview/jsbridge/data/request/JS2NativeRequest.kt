package com.taptap.sdk.components.support.webview.jsbridge.data.request

import com.taptap.sdk.components.support.webview.jsbridge.JSContext

/**
 * A page's call: the handler's action, its JSON payload, and the page to answer.
 */
class JS2NativeRequest(
    val action: String,
    val data: String,
    val jsContext: JSContext,
)
