/*
 * Reads the cached legacy token and builds a body of the token plus user_identifier. The body is
 * posted with the current user's anti-addiction token as a header. A decoded IdentityVerifyState
 * reaches onSuccess on the main thread. Any failure, including an empty or undecodable answer,
 * reaches onFail there, and the cached token is then cleared.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * Exchanges a cached legacy (v1) anti-addiction token for the current identity state.
 */
internal suspend fun upgradeLegacyToken(callback: TapTapCallback<IdentityVerifyState>) {
  val (legacyToken, cachedAt) = TapComplianceSettings.cachedLegacyAccessToken
  // An empty token or a negative cache time means there is no usable cached token, so this
  // fails at once without a network call.
  if (legacyToken.isEmpty() || cachedAt < 0) {
    callback.onFail(TapTapException("legacy token invalid"))
    return
  }
  logInfo("has cached v1 token")
  // If encoding fails, body is null, and the request then carries user_identifier alone.
  val body = try {
    TapJson.json.encodeToString(UpgradeTokenRequestParams(legacyToken))
  } catch (e: Exception) {
    TapLogger.loge("TapJson", throwable = e)
    null
  }
  val query = LinkedHashMap<String, String>()
  val response = runCatching {
    // The encoded string is parsed back into a JsonObject so its fields can be copied into
    // requestBody.
    val postBody = body?.let {
      if (it.isEmpty()) {
        null
      } else {
        try {
          TapJson.json.decodeFromString<JsonObject>(it)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
      }
    } ?: buildJsonObject { }
    // user_identifier is written after the copied fields, so it replaces any key with the same
    // name.
    val requestBody = buildJsonObject {
      postBody.forEach { (key, value) -> put(key, value) }
      put("user_identifier", TapComplianceInternal.userId)
    }
    // With no current user, the header is sent with an empty value.
    val header = mapOf("X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: ""))
    // api.post throws on connection or server failure, and runCatching turns that into the failure
    // path below.
    val data = api.post("/real-name/v1/anti-addiction-token-upgrade", query, header, requestBody)
    val state = data?.let {
      try {
        TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    }
    // A missing or undecodable response is turned into an exception so that it takes the same
    // failure path as a network error.
    state ?: error("empty compliance response")
  }
  response.getOrNull()?.let {
    // The early return after success keeps the cached token from being cleared.
    dispatchMain { callback.onSuccess(it) }
    return
  }
  val error = response.exceptionOrNull() ?: return
  // dispatchMain suspends until onFail has run, so the token is cleared only after the caller has
  // seen the failure.
  dispatchMain { callback.onFail(TapTapException(error.message ?: "")) }
  // Any failure drops the cached legacy token for the current user, so the next call fails early
  // instead of retrying.
  TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.userId)
}
