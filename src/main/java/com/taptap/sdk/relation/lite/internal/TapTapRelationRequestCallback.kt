/*
 * Gives empty bodies for the friends, following and fans list results, the relationship sync
 * success and failure results, and request errors. A subclass then overrides only the results it
 * handles, and any result it does not override is dropped without notice.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem

/**
 * 异步请求结果回调基类。
 *
 */
public abstract class TapTapRelationRequestCallback:ITapTapRelationRequestCallback {
    /**
     * 好友列表结果回调。
     * @param friendsList 好友列表。
     * @param nextPageToken 下次请求的pageToken。
     */
    override fun onFriendsListResult(
        friendsList: List<RelationLiteUserItem>,
        nextPageToken: String
    ) {
    }

    override fun onFollowingListResult(
        followingList: List<RelationLiteUserItem>,
        nextPageToken: String
    ) {
    }

    override fun onFansListResult(
        fansList: List<RelationLiteUserItem>,
        nextPageToken: String
    ) {
    }

    override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
    }

    override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) {
    }

    override fun onRequestError(errorCode: Int, errorMessage: String?) {
    }
}
