/*
 * Fetches the global real-name config with the user identifier and access token, and reports it to
 * the callback through dispatchMain. A null or undecodable response becomes a failure inside
 * runCatching. A success is stored in TapComplianceSettings both as the cached copy and as the
 * active config. A failure answers with the cached copy if one exists, and calls onFail only when
 * there is none.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>) {
    val result = runCatching {
        val data = api.get("/real-name/v1/get-global-config", mutableMapOf<String, String>().apply {
            put("user_identifier", TapComplianceInternal.userId)
        }, mutableMapOf<String, String>().apply {
            // With no signed-in user the header is still sent, with an empty value.
            put("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        })

        // A response that cannot be decoded is logged and treated as empty
        val config = data?.let {
            try {
                TapJson.json.decodeFromJsonElement<RealNameConfig>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }

        // Thrown here so runCatching records a failure and the cache fallback below applies.
        config ?: throw IllegalStateException("empty compliance response")
    }

    result.getOrNull()?.let {
        dispatchMain { callback.onSuccess(it) }
        TapComplianceSettings.cacheRealNameConfig(it)
        TapComplianceSettings.setRealNameConfig(it)
    }

    result.exceptionOrNull()?.let {
        // Fall back to the last cached config when the request fails
        val cachedConfig = TapComplianceSettings.cachedRealNameConfig
        dispatchMain {
            if (cachedConfig != null) {
                callback.onSuccess(cachedConfig)
            } else {
                callback.onFail(TapTapException(it.message, it))
            }
        }
    }
}
