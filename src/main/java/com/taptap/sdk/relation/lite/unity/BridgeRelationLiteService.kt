/*
 * The surface the engine bridge calls. The list and sync calls answer through an
 * EngineBridgeCallback, and the invite and profile calls take none. Each of the two register and
 * unregister pairs sets and clears one longer-lived callback.
 */
package com.taptap.sdk.relation.lite.unity

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/** Relation lite as the engine bridge calls it; each result reaches the callback as JSON. */
interface BridgeRelationLiteService {

    fun inviteGameByRelationLite()

    fun getFriendsList(nextPageToken: String, callback: EngineBridgeCallback)

    fun getFollowingList(nextPageToken: String, callback: EngineBridgeCallback)

    fun getFansList(nextPageToken: String, callback: EngineBridgeCallback)

    /**
     * The two sync calls differ only in naming the friend by openId or by unionId.
     */
    fun syncRelationshipWithOpenId(
        syncRelationAction: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: EngineBridgeCallback
    )

    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: EngineBridgeCallback
    )

    fun inviteTeam(teamId: String)

    fun showTapUserProfile(openId: String, unionId: String)

    fun registerRelationLiteCallback(callback: EngineBridgeCallback)

    fun unregisterRelationLiteCallback()

    fun registerRelationLiteInviteCallback(callback: EngineBridgeCallback)

    fun unregisterRelationLiteInviteCallback()
}
