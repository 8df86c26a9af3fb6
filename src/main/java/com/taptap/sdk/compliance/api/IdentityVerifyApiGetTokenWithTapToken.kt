/*
 * Exchanges a TapTap login access token for a compliance IdentityVerifyState. The token is checked
 * locally first. A MAC Authorization header is then signed over the exact URL and query that the
 * GET sends, and the anti-addiction token header is added. The response is decoded and delivered
 * on the main thread through dispatchMain. The shared counter tapAuthRequestRetryCount lets one
 * INVALID_TIME rejection trigger a single recursive retry.
 */
package com.taptap.sdk.compliance.api

import android.net.Uri

import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.internal.getAuthorization
import com.taptap.sdk.compliance.internal.host
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken

import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 使用登录 Token 检查，并获取新的 [IdentityVerifyState]
 */
internal suspend fun IdentityVerifyApi.getTokenWithTapToken(
    accessToken: AccessToken?,
    callback: TapTapCallback<IdentityVerifyState>
) {
    // This early failure calls the callback directly, not through dispatchMain like the results
    // below.
    if (TapLoginModel.checkAccessTokenLocally(accessToken).not()) {
        callback.onFail(TapTapException("no valid access token found"))
        return
    }
    // The URL that the GET below sends, with the same query, signed.
    val authorizationHeaders = accessToken?.let {
        val url = Uri.Builder()
            .scheme("https")
            .authority(host)
            .path("/real-name/v1/anti-addiction-token-taptap")
            .apply {
                appendQueryParameter("user_identifier", TapComplianceInternal.userId)
                appendQueryParameter("client_id", TapComplianceInternal.clientId)
            }
            .build()
            .toString()
        getAuthorization(url, "GET", it.kid, it.macKey)?.let { header ->
            mutableMapOf("Authorization" to header)
        }
    } ?: mutableMapOf()
    runCatching {
        api.get(
            "/real-name/v1/anti-addiction-token-taptap",
            mutableMapOf(
                "user_identifier" to TapComplianceInternal.userId,
                "client_id" to TapComplianceInternal.clientId
            ),
            authorizationHeaders.apply {
                this["X-TAP-Anti-Addiction-Token"] = UserModel.currentUser?.accessToken ?: ""
            }
        )?.let {
            try {
                TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } ?: error(message = "empty compliance response")
    }.also { result ->
        result.onSuccess {
            tapAuthRequestRetryCount = 1
            dispatchMain {
                callback.onSuccess(it)
            }
        }
        result.onFailure {
            // Retry once when the server rejects the request time
            if (it is TapNetworkException
                && it.err.apiErr == ApiErr.INVALID_TIME
                && tapAuthRequestRetryCount > 0
            ) {
                tapAuthRequestRetryCount -= 1
                // With the count at 1, a first INVALID_TIME drops it to 0 and retries. A second
                // INVALID_TIME then falls through, resets the count to 1 and reports the failure.
                // The retry repeats the local check and builds the headers again.
                getTokenWithTapToken(accessToken, callback)
                // Skips the failure report here, because the retried call delivers its own result
                // to the same callback.
                return@also
            }
            // A call that ends, by success above or failure here, restores one retry for later calls.
            tapAuthRequestRetryCount = 1
            dispatchMain {
                // A throwable with no message produces an exception with an empty message.
                callback.onFail(TapTapException(it.message.orEmpty()))
            }
        }
    }
}
