/*
 * Each handler serves one action string and gets the Android context it works with; handle
 * suspends until its answer is ready.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import android.content.Context
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse

/**
 * Answers the page's requests for one action.
 */
interface JSHandler {
    val action: String
    val context: Context

    suspend fun handle(request: JS2NativeRequest): JS2NativeResponse
}
