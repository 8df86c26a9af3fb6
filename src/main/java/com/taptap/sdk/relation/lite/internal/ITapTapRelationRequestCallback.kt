/*
 * Callback for relation requests: one method per list kind with the page token, a success and
 * failure pair for relationship sync carrying both ids, and a generic error.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem

interface ITapTapRelationRequestCallback {

    fun onFriendsListResult(friendsList: List<RelationLiteUserItem>, nextPageToken: String)

    fun onFollowingListResult(followingList: List<RelationLiteUserItem>, nextPageToken: String)

    fun onFansListResult(fansList: List<RelationLiteUserItem>, nextPageToken: String)

    fun onSyncRelationshipSuccess(openId: String, unionId: String)

    fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String)

    fun onRequestError(errorCode: Int, errorMessage: String?)
}
