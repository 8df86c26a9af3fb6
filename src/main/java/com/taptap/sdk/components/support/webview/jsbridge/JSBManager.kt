/*
 * Runs a page's request as a suspending call and keeps the handlers, which are added whole and
 * removed by action name.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse

internal interface JSBManager {
    suspend fun execute(request: JS2NativeRequest): JS2NativeResponse

    fun registerHandler(handler: JSHandler)

    fun unregisterHandler(action: String)
}
