/*
 * Sends an anti-addiction heartbeat for the current play session and hands the server's
 * CheckPlayResult to the callback. The body is built by encoding HeartbeatRequestParams to a
 * string, decoding it back into a JsonObject, copying its entries and adding user_identifier. A
 * null response and an undecodable response both fail the call. On failure, an expired token
 * raises notification 9001 and does not call the callback; any other failure goes to
 * callback.onFail.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

internal suspend fun IdentityVerifyApi.checkPlay(callback: TapTapCallback<CheckPlayResult>) {
    // Encoding failures are only logged; the request then goes out with an empty base body
    val body = try {
        TapJson.json.encodeToString(HeartbeatRequestParams(PlayLogModel.sessionId))
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
    runCatching {
        // An empty or undecodable string falls back to an empty JsonObject, so the request body
        // then holds only user_identifier.
        val postBody = body?.takeIf {
            it.isNotEmpty()
        }?.let {
            try {
                TapJson.json.decodeFromString<JsonObject>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } ?: JsonObject(content = emptyMap())

        val requestBody = buildJsonObject {
            postBody.forEach { (key, value) ->
                put(key, value)
            }
            // Put after the copied entries, so it replaces any user_identifier key the encoded
            // params carry.
            put(key = "user_identifier", TapComplianceInternal.userId)
        }

        // With no current user the header is still sent, with an empty value.
        val headers = mapOf<String, String>(
            "X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: "")
        )

        api.post(
            "/anti-addiction/v1/heartbeat",
            mutableMapOf(),
            headers,
            requestBody,
        )?.let {
            try {
                TapJson.json.decodeFromJsonElement<CheckPlayResult>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } ?: error(message = "empty compliance response")
    }.onSuccess {
        callback.onSuccess(it)
    }.onFailure {
        // On this branch the callback is never called, so the caller gets neither success nor
        // failure.
        if (it.isTokenExpired()) {
            TapComplianceInternal.notifyMessageInternal(9001)
        } else {
            callback.onFail(TapTapException("checkPlay failed, cause=${it.message}"))
        }
    }
}
