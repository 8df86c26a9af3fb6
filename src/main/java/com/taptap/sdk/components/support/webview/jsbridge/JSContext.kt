/*
 * Lets native code send script back to the requesting page.
 */
package com.taptap.sdk.components.support.webview.jsbridge

/**
 * Where a handler runs script in the page that sent the request.
 */
interface JSContext {
    fun evaluateJavascript(script: String)
}
