/*
 * Gives the JS bridge a way to run JavaScript in one WebView by posting each script to a
 * main-thread coroutine scope.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class DefaultWebViewContext(
    private val webView: WebView,
) : JSContext {
    private val coroutineScope: CoroutineScope = MainScope()

    override fun evaluateJavascript(script: String) {
        // WebView must be touched on the main thread
        coroutineScope.launch {
            // The empty callback discards the script's result, and the method returns before the
            // script runs.
            webView.evaluateJavascript(script) {}
        }
    }
}
