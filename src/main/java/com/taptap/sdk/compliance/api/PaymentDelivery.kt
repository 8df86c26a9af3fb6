/*
 * Hands payment results to their callbacks: successes as they are, failures converted to
 * TapTapException.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonElement

internal fun deliverCheckPaymentSuccess(callback: TapTapCallback<CheckPaymentResult>, result: CheckPaymentResult) =
    callback.onSuccess(result)

internal fun deliverCheckPaymentFailure(error: Throwable, callback: TapTapCallback<CheckPaymentResult>) =
    callback.onFail(error.toTapTapException())

internal fun deliverSubmitPaymentSuccess(callback: TapTapCallback<JsonElement>, result: JsonElement) =
    callback.onSuccess(result)

internal fun deliverSubmitPaymentFailure(error: Throwable, callback: TapTapCallback<JsonElement>) =
    callback.onFail(error.toTapTapException())

/**
 * A TapTapException passes through unchanged; any other throwable is wrapped, keeping its message
 * and itself as the cause.
 */
private fun Throwable.toTapTapException() = this as? TapTapException ?: TapTapException(message, this)
