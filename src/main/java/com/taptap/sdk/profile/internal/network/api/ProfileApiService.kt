package com.taptap.sdk.profile.internal.network.api

import android.net.Uri
import com.taptap.sdk.common.network.TapHttpClient
import com.taptap.sdk.compliance.internal.getAuthorization
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.profile.internal.model.AchievementSummary
import com.taptap.sdk.profile.internal.model.FollowResult
import com.taptap.sdk.profile.internal.model.GameTime
import com.taptap.sdk.profile.internal.model.ProfileInfo
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The profile web services on the SDK's server, signed like the relation ones. Blocking; a
 * failure is thrown as TapNetworkException.
 */
class ProfileApiService internal constructor() {

    private val loginService by ServiceManagerComponent.inject<LoginService>()

    fun getProfile(openId: String, unionId: String): ProfileInfo =
        call("GET", url("/profile/v1/user", "open_id" to openId, "union_id" to unionId))

    fun getGameTime(sdkUserId: String): GameTime = call("GET", url("/profile/v1/game-time", "sdk_user_id" to sdkUserId))

    fun getAchievements(sdkUserId: String): AchievementSummary =
        call("GET", url("/profile/v1/achievements", "sdk_user_id" to sdkUserId))

    fun follow(sdkUserId: String): FollowResult = call("POST", url("/profile/v1/follow"), body(sdkUserId))

    fun unfollow(sdkUserId: String): FollowResult = call("POST", url("/profile/v1/unfollow"), body(sdkUserId))

    private fun url(path: String, vararg query: Pair<String, String>): String = Uri.parse(baseUrl + path).buildUpon()
        .apply { query.forEach { (key, value) -> appendQueryParameter(key, value) } }.build().toString()

    private fun body(sdkUserId: String) = TapJson.json.encodeToString(mapOf("sdk_user_id" to sdkUserId))

    private inline fun <reified T> call(method: String, url: String, body: String? = null): T {
        val headers = mutableMapOf("X-Client-Id" to TapTapKit.sdkOptions.clientId)
        loginService.currentTapAccount?.accessToken?.let { getAuthorization(url, method, it.kid, it.macKey) }
            ?.let { headers["Authorization"] = it }
        return TapJson.json.decodeFromJsonElement<T>(TapHttpClient.request(method, url, headers, body) ?: JsonObject(emptyMap()))
    }
}

fun provideApiService(): ProfileApiService = ProfileApiService()
