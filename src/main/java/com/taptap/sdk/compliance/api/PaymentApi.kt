/*
 * Sends the two anti-addiction payment requests to the compliance service: a GET that asks whether
 * an amount may be paid, and a POST that records a payment. Each request adds the current user
 * identifier and the user's access token, then calls the shared api client. A null reply, or one
 * that cannot be decoded, becomes an IllegalStateException. Successes and failures are then handed
 * to the matching deliver functions on the main thread.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import org.json.JSONObject

/**
 * Any exception inside runCatching reaches the failure callback;
 * both outcomes are delivered through dispatchMain.
 */
suspend internal fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
    val path = "/anti-addiction/v1/payable"
    // The amount is sent as a decimal string, so 600 becomes "600".
    val queryMap = mutableMapOf("amount" to amount.toString())
    val headerMap = mutableMapOf<String, String>()
    runCatching {
        // The per-call entries go into a copy, so the base map is left unchanged.
        val query = queryMap.toMutableMap().apply {
            this["user_identifier"] = TapComplianceInternal.userId
        }
        val headers = headerMap.toMutableMap().apply {
            // With no signed-in user, the header is sent with an empty token rather than left out.
            this["X-TAP-Anti-Addiction-Token"] = UserModel.currentUser?.accessToken ?: ""
        }
        val data = api.get(path, query, headers)
        // Decoding errors are logged and treated as an empty response
        val response = if (data == null) {
            null
        } else {
            try {
                TapJson.json.decodeFromJsonElement<CheckPaymentResult>(data)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        // A null reply and a failed decode both end here, so the failure callback gets the same
        // exception type for either case.
        response ?: throw IllegalStateException("empty compliance response")
    }.onSuccess {
        dispatchMain {
            deliverCheckPaymentSuccess(callback, it)
        }
    }.onFailure {
        dispatchMain {
            deliverCheckPaymentFailure(it, callback)
        }
    }
}

suspend internal fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
    // The amount is serialized with org.json and then parsed again below into a kotlinx JsonObject
    // before the body is built.
    val json = JSONObject().apply {
        put("amount", amount)
    }.toString()
    val path = "/anti-addiction/v1/payment-submit"
    val queryMap = mutableMapOf<String, String>()

    runCatching {
        val reqBody = if (json.isEmpty()) {
            null
        } else {
            try {
                TapJson.json.decodeFromString<JsonObject>(json)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } ?: buildJsonObject {}
        val body = buildJsonObject {
            reqBody.forEach {
                put(it.key, it.value)
            }
            // This is put after the copied keys, so user_identifier overrides any key of the same
            // name from reqBody.
            put("user_identifier", TapComplianceInternal.userId)
        }
        val headers = mapOf(
            "X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: "")
        )
        // The raw JsonElement reply is passed on to the success path without decoding.
        api.post(path, queryMap, headers, body) ?: throw IllegalStateException("empty compliance response")
    }.onSuccess {
        dispatchMain {
            deliverSubmitPaymentSuccess(callback, it)
        }
    }.onFailure {
        dispatchMain {
            deliverSubmitPaymentFailure(it, callback)
        }
    }
}
