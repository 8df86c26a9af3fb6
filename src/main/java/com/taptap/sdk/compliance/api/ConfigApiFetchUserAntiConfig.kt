/*
 * Fetches the per-user anti-addiction config for the android platform, stores it, and reports the
 * result to the callback through dispatchMain. A null or undecodable body throws inside
 * runCatching, the same as a failed request. On success the config is cached in
 * TapComplianceSettings and pushed into UserModel. Unlike the real-name fetch, a failure goes
 * straight to onFail with no cached fallback.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) {
    // Logs only whether a token exists, never the token itself.
    logInfo("fetchUserAntiConfig: hasToken=${UserModel.currentUser?.accessToken != null}")
    val result = runCatching {
        val data = api.get("/anti-addiction/v1/get-config-by-token", mutableMapOf<String, String>().apply {
            put("platform", "android")
            put("user_identifier", TapComplianceInternal.userId)
        }, mutableMapOf<String, String>().apply {
            // A missing token is sent as an empty header value.
            put("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        })

        // A response that cannot be decoded is logged and treated as empty
        val config = data?.let {
            try {
                TapJson.json.decodeFromJsonElement<UserAntiConfig>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }

        config ?: throw IllegalStateException("empty compliance response")
    }

    // Storage runs before dispatchMain is called, so code reacting to onSuccess already finds the
    // new config in UserModel.
    result.getOrNull()?.let {
        TapComplianceSettings.cacheUserAntiConfig(it)
        UserModel.updateUserAntiConfig(it)
        dispatchMain { callback.onSuccess(it) }
    }

    result.exceptionOrNull()?.let {
        dispatchMain { callback.onFail(TapTapException(it.message, it)) }
    }
}
