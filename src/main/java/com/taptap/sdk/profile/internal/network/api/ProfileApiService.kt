/*
 * Typed calls to the profile endpoints. Each builds a URL on baseUrl, sends it through relation
 * lite's signedRequest, and decodes the returned JSON into the model type. Reads are GET with
 * query parameters; follow and unfollow are POST with a JSON body.
 */
package com.taptap.sdk.profile.internal.network.api

import android.net.Uri
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.internal.model.AchievementSummary
import com.taptap.sdk.profile.internal.model.FollowResult
import com.taptap.sdk.profile.internal.model.GameTime
import com.taptap.sdk.profile.internal.model.ProfileInfo
import com.taptap.sdk.relation.lite.internal.signedRequest
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The profile web services on the SDK's server, sent as relation lite sends its requests. Blocking; a
 * failure is thrown as TapNetworkException.
 */
class ProfileApiService internal constructor() {

    fun getProfile(openId: String, unionId: String): ProfileInfo =
        call("GET", url("/profile/v1/user", "open_id" to openId, "union_id" to unionId))

    fun getGameTime(sdkUserId: String): GameTime = call("GET", url("/profile/v1/game-time", "sdk_user_id" to sdkUserId))

    fun getAchievements(sdkUserId: String): AchievementSummary =
        call("GET", url("/profile/v1/achievements", "sdk_user_id" to sdkUserId))

    fun follow(sdkUserId: String): FollowResult = call("POST", url("/profile/v1/follow"), body(sdkUserId))

    fun unfollow(sdkUserId: String): FollowResult = call("POST", url("/profile/v1/unfollow"), body(sdkUserId))

    /**
     * Values are encoded by Uri and always appended, so an empty union id still sends union_id= in
     * the query.
     */
    private fun url(path: String, vararg query: Pair<String, String>): String = Uri.parse(baseUrl + path).buildUpon()
        .apply { query.forEach { (key, value) -> appendQueryParameter(key, value) } }.build().toString()

    /**
     * Gives a one-key JSON object with sdk_user_id.
     */
    private fun body(sdkUserId: String) = TapJson.json.encodeToString(mapOf("sdk_user_id" to sdkUserId))

    /**
     * Reified so that the decoder knows T. An answer with no data arrives as {}, which decodes to
     * a model with all its defaults.
     */
    private inline fun <reified T> call(method: String, url: String, body: String? = null): T =
        TapJson.json.decodeFromJsonElement<T>(signedRequest(method, url, body))
}

fun provideApiService(): ProfileApiService = ProfileApiService()
