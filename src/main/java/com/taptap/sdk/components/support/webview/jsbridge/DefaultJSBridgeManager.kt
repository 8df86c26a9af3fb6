/*
 * Holds one process-wide map from action names to JSHandlers and sends each JS2NativeRequest to
 * the handler registered under its action.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse

internal class DefaultJSBridgeManager private constructor() : JSBManager {
    companion object {
        @Volatile
        private var INSTANCE: DefaultJSBridgeManager? = null

        fun getInstance(): DefaultJSBridgeManager =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // creating an instance. @Volatile makes the stored instance visible to other
                // threads.
                INSTANCE ?: DefaultJSBridgeManager().also { INSTANCE = it }
            }
    }

    /**
     * The map is keyed by handler.action, so registering another handler with the same action
     * replaces the earlier one.
     */
    private val handlers = mutableMapOf<String, JSHandler>()

    override suspend fun execute(request: JS2NativeRequest): JS2NativeResponse {
        // An unknown action throws to the caller; only exceptions from the handler become a
        // isSuccess=false response.
        val handler =
            handlers[request.action]
                ?: throw IllegalStateException("JSBridge handler not found for action: ${request.action}")
        return try {
            handler.handle(request)
        } catch (e: Exception) {
            JS2NativeResponse(
                isSuccess = false,
                message = e.message,
            )
        }
    }

    override fun registerHandler(handler: JSHandler) {
        handlers[handler.action] = handler
    }

    override fun unregisterHandler(action: String) {
        handlers.remove(action)
    }
}
