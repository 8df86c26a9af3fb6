/*
 * Public static entry points of relation lite. Each call is passed unchanged to
 * TapRelationLiteInternal, so the behaviour lives there. @JvmStatic lets Java call them as
 * TapTapRelationLite.method(...). Register and unregister come in pairs for the two callback
 * kinds.
 */
package com.taptap.sdk.relation.lite

import android.net.Uri
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback

/**
 * Relation lite: friends, following and fans lists, invites to the game or a team, and user
 * profiles of the signed-in user's relations.
 */
object TapTapRelationLite {

    @JvmStatic
    fun registerRelationLiteCallback(callback: TapTapRelationLiteCallback) =
        TapRelationLiteInternal.registerRelationLiteCallback(callback)

    @JvmStatic
    fun unregisterRelationLiteCallback(callback: TapTapRelationLiteCallback) =
        TapRelationLiteInternal.unregisterRelationLiteCallback(callback)

    @JvmStatic
    fun registerRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) =
        TapRelationLiteInternal.registerRelationLiteInviteCallback(callback)

    @JvmStatic
    fun unregisterRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) =
        TapRelationLiteInternal.unregisterRelationLiteInviteCallback(callback)

    /** Hands in an invite link that the app was opened with; true when it is an invite for this game. */
    @JvmStatic
    fun openUrl(uri: Uri?): Boolean = TapRelationLiteInternal.openUrl(uri)

    /**
     * inviteGame takes no target here, unlike RelationLiteService.inviteGame, which takes a user
     * id.
     */
    @JvmStatic
    fun inviteGame() = TapRelationLiteInternal.inviteGame()

    /**
     * The team is named by its id.
     */
    @JvmStatic
    fun inviteTeam(teamId: String) = TapRelationLiteInternal.inviteTeam(teamId)

    /**
     * List pages are asked for by token and answered through the callback; the three list calls
     * take the same arguments.
     */
    @JvmStatic
    fun getFriendsList(nextPageToken: String, callback: TapTapRelationRequestCallback) =
        TapRelationLiteInternal.getFriendsList(nextPageToken, callback)

    @JvmStatic
    fun getFollowingList(nextPageToken: String, callback: TapTapRelationRequestCallback) =
        TapRelationLiteInternal.getFollowingList(nextPageToken, callback)

    @JvmStatic
    fun getFansList(nextPageToken: String, callback: TapTapRelationRequestCallback) =
        TapRelationLiteInternal.getFansList(nextPageToken, callback)

    /**
     * The two sync calls differ only in which of the friend's ids they take; action and the
     * nicknames are passed as given.
     */
    @JvmStatic
    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback?
    ) = TapRelationLiteInternal.syncRelationshipWithOpenId(action, nickname, friendNickname, friendOpenId, callback)

    @JvmStatic
    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback?
    ) = TapRelationLiteInternal.syncRelationshipWithUnionId(action, nickname, friendNickname, friendUnionId, callback)

    @JvmStatic
    fun showTapUserProfile(openId: String, unionId: String) =
        TapRelationLiteInternal.showTapUserProfile(openId, unionId)
}
