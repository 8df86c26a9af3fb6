/*
 * Fetches the current user's anti-addiction state with a GET to the remote real-name endpoint,
 * sending user_identifier as a query parameter and the access token as a header. A decoded state
 * goes to callback.onSuccess. Any exception, null response or decode failure goes to onFail with
 * code UNKNOWN. Both outcomes are delivered via dispatchMain.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 按当前用户请求远程实名信息，获取防沉迷状态
 */
internal suspend fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>) {
    runCatching {
        val query = mutableMapOf<String, String>().apply {
            put("user_identifier", TapComplianceInternal.userId)
        }
        val headers = mutableMapOf<String, String>().apply {
            // With no current user the token header is sent with an empty value rather than left
            // out.
            put("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken.orEmpty())
        }
        // An exception thrown by api.get is caught by runCatching and reported through onFail, not
        // rethrown to the caller.
        val response = api.get(
            "/real-name/v1/anti-addiction-token",
            query,
            headers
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
        // A decode failure is only logged above, so this line is where it becomes a failure
        // result.
        state ?: error("empty compliance response")
    }.onSuccess {
        dispatchMain {
            callback.onSuccess(it)
        }
    }.onFailure {
        dispatchMain {
            callback.onFail(TapError().apply {
                code = ComplianceErrorCode.UNKNOWN
                message = it.message
            })
        }
    }
}
