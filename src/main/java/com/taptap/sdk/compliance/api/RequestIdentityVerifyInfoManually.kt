/*
 * Submits a name and ID card number to the manual real-name endpoint and reports the resulting
 * anti-addiction state through the callback. The params are serialized to a JSON string, parsed
 * back into a JsonObject, copied into a new object with user_identifier added, and posted with the
 * current user's access token as a header. A thrown exception, a null response or a response that
 * fails to decode all become onFail with code UNKNOWN. Success and failure are both delivered via
 * dispatchMain.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * 手动提交实名信息（姓名与身份证号），获取防沉迷状态
 */
internal suspend fun requestIdentityVerifyInfoManually(
    name: String,
    idCard: String,
    callback: TapTapCallback<IdentityVerifyState>
) {
    // A serialization failure is logged and yields null instead of aborting, so the request still
    // goes out carrying only user_identifier.
    val body = try {
        TapJson.json.encodeToString(IdentityVerifyRequestParams(name, idCard))
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
    runCatching {
        // 请求体为空或解析失败时使用空对象
        val postBody = body
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                try {
                    TapJson.json.decodeFromString<JsonObject>(it)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
            ?: buildJsonObject { }
        // Copies every field of the parsed params first and puts user_identifier last, so it
        // replaces any same-named key from the params.
        val requestBody = buildJsonObject {
            postBody.forEach { put(it.key, it.value) }
            put("user_identifier", TapComplianceInternal.userId)
        }
        // With no current user the header is still sent, with an empty value.
        val headers = mapOf("X-TAP-Anti-Addiction-Token" to UserModel.currentUser?.accessToken.orEmpty())
        val response = api.post(
            "/real-name/v1/anti-addiction-token-manual",
            mutableMapOf<String, String>(),
            headers,
            requestBody
        )

        // 响应为空或无法解析时视为失败
        val state = response?.let {
            try {
                TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        // error throws IllegalStateException inside runCatching, turning a null response or a
        // decode failure into the onFailure branch.
        state ?: error("empty compliance response")
    }.onSuccess { state ->
        dispatchMain {
            callback.onSuccess(state)
        }
    }.onFailure {
        dispatchMain {
            callback.onFail(TapError().apply {
                code = ComplianceErrorCode.UNKNOWN
                // The error message is the throwable's own message, which may be null.
                message = it.message
            })
        }
    }
}
