/*
 * Holds one RelationLiteApi and wraps each relation request in runAsync. The public methods take
 * the callback last. Each block calls a function of the same name with the callback first, which
 * is not one of these methods, so the request and the callback handling live there.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.relation.lite.internal.extensions.runAsync
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile

/**
 * Runs each relation request off the main thread; the callback is called on that thread.
 */
internal object RelationLiteRepository {

    /**
     * One client shared by all requests of this object.
     */
    val apiService = RelationLiteApi()

    fun getFriendsList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        runAsync { getFriendsList(callback, nextPageToken) }

    fun getFollowingList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        runAsync { getFollowingList(callback, nextPageToken) }

    fun getFansList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        runAsync { getFansList(callback, nextPageToken) }

    /**
     * Open id and union id default to empty, so a caller gives the one it has; the callback gets a
     * Boolean.
     */
    fun syncRelationship(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String = "",
        friendUnionId: String = "",
        callback: TapTapCallback<Boolean>
    ) = runAsync { syncRelationship(callback, action, nickname, friendNickname, friendOpenId, friendUnionId) }

    /**
     * Answers with FriendsList rather than RelationLiteUserList.
     */
    fun getFriendsListInternal(nextPage: String, callback: TapTapCallback<FriendsList>) =
        runAsync { getFriendsListInternal(callback, nextPage) }

    fun sendSharingMessage(request: MessageShareRequest, callback: TapTapCallback<SendSharingMessageResult>) =
        runAsync { sendSharingMessage(callback, request) }

    fun getUserProfile(openId: String, unionId: String, callback: TapTapCallback<UserProfile>) =
        runAsync { getUserProfile(callback, openId, unionId) }

    fun followUser(request: UserFollowRequest, callback: TapTapCallback<FriendsFollowItem>) =
        runAsync { followUser(callback, request) }

    /**
     * Unfollow takes a bare user id, while follow takes a whole UserFollowRequest.
     */
    fun unfollowUser(userId: String, callback: TapTapCallback<FriendsFollowItem>) =
        runAsync { unfollowUser(callback, userId) }
}
