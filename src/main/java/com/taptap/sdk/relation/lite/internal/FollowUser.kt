/*
 * Sends a follow request through the relation-lite API service, retried under a fixed retry
 * strategy, then publishes the returned FriendsFollowItem to RelationLiteDataStore.followResult
 * before giving it to the callback. Any throwable from the request, the retry or the emit ends in
 * onFail with a TapTapException.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest

internal suspend fun followUser(
    callback: TapTapCallback<FriendsFollowItem>,
    request: UserFollowRequest
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            RelationLiteRepository.apiService.followUser(request)
        }
        // Emit suspends, so observers of followResult get the item before the callback does, and a
        // failing emit skips onSuccess.
        RelationLiteDataStore.followResult.emit(result)
        callback.onSuccess(result)
    }.onFailure {
        callback.onFail(
            TapTapException(
                it.getErrorMessage("关注失败")
            )
        )
    }
}
