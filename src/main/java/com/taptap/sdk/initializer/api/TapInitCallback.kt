/*
 * Told once per TapTapSdk.init, on the main thread.
 */
package com.taptap.sdk.initializer.api

interface TapInitCallback {

    fun onInitSuccess()

    fun onInitFail(code: Int, message: String)
}
