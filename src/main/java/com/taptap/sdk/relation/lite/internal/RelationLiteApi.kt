/*
 * Typed calls to the friend-lite and message endpoints. Each builds a URL on baseUrl, encodes any
 * request object as JSON, sends it through signedRequest and decodes the returned data into the
 * result model. The profile module's ProfileApiService also uses signedRequest, so a change to its
 * headers reaches both.
 */
package com.taptap.sdk.relation.lite.internal

import android.net.Uri
import com.taptap.sdk.common.network.TapHttpClient
import com.taptap.sdk.compliance.internal.getAuthorization
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageSendRequest
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendMessageResult
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The relation web services on the SDK's server. Each request is signed with the signed-in
 * account's MAC token; a failure is thrown as TapNetworkException.
 */
internal class RelationLiteApi {

    /**
     * The list URL comes from the caller, and the body is the map as a JSON object, {} when empty.
     */
    fun getRelationLiteUserList(url: String, body: Map<String, String> = emptyMap()): RelationLiteUserList =
        call("POST", url, TapJson.json.encodeToString(body))

    /**
     * Unlike the other list call, a GET with no body.
     */
    fun getFriendsList(url: String): FriendsList = call("GET", url)

    /**
     * Each param becomes a query parameter, encoded by Uri.
     */
    fun fetchUserProfile(params: Map<String, String>): UserProfile = call(
        "GET",
        Uri.parse("$baseUrl/friend-lite/v1/user-profile").buildUpon()
            .apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }.build().toString()
    )

    fun followUser(request: UserFollowRequest): FriendsFollowItem =
        call("POST", "$baseUrl/friend-lite/v1/follow", TapJson.json.encodeToString(request))

    fun unfollowUser(params: Map<String, String>): FriendsFollowItem =
        call("POST", "$baseUrl/friend-lite/v1/unfollow", TapJson.json.encodeToString(params))

    fun sendMessage(request: MessageSendRequest): SendMessageResult =
        call("POST", "$baseUrl/message/v1/send", TapJson.json.encodeToString(request))

    fun sendSharingMessage(request: MessageShareRequest): SendSharingMessageResult =
        call("POST", "$baseUrl/message/v1/share", TapJson.json.encodeToString(request))

    /**
     * Returns the raw JSON object of the answer, {} when it has no data.
     */
    fun syncRelation(request: SyncRelationshipRequest): JsonObject =
        call("POST", "$baseUrl/friend-lite/v1/sync-relation", TapJson.json.encodeToString(request))

    /**
     * Reified so that the decoder knows T at run time.
     */
    private inline fun <reified T> call(method: String, url: String, body: String? = null): T =
        TapJson.json.decodeFromJsonElement(signedRequest(method, url, body))
}

private val loginService by ServiceManagerComponent.inject<LoginService>()

/**
 * Sends a request to the SDK's server with the client id, signed with the signed-in account's MAC
 * token; the data of the answer, {} when it has none.
 */
internal fun signedRequest(method: String, url: String, body: String? = null): JsonElement {
    // The client id is always sent, signed in or not.
    val headers = mutableMapOf("X-Client-Id" to TapTapKit.sdkOptions.clientId)
    // No account or token, or a null result from getAuthorization, means no Authorization header,
    // and the request is still sent. The header is built from this exact url and method, with the
    // token's kid and MAC key.
    loginService.currentTapAccount?.accessToken?.let { getAuthorization(url, method, it.kid, it.macKey) }
        ?.let { headers["Authorization"] = it }
    // A null answer becomes {}, so callers decode models with all their defaults.
    return TapHttpClient.request(method, url, headers, body) ?: JsonObject(emptyMap())
}
