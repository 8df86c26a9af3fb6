/*
 * Delivers results to the engine bridge as JSON text.
 */
package com.taptap.sdk.kit.internal.enginebridge

/**
 * Handed in by the engine bridge; receives each result as a JSON string.
 */
interface EngineBridgeCallback {

    fun onResult(result: String)
}
