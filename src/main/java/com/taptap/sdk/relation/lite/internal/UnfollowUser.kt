/*
 * Unfollows a user by id through the relation-lite API with a fixed retry strategy, then emits the
 * resulting FriendsFollowItem to RelationLiteDataStore.unfollowResult before calling onSuccess;
 * every failure goes to onFail.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem

internal suspend fun unfollowUser(
    callback: TapTapCallback<FriendsFollowItem>,
    userId: String
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            // The id is sent in a one-entry map under the key sdk_user_id.
            RelationLiteRepository.apiService.unfollowUser(mapOf("sdk_user_id" to userId))
        }
        // If emit throws, onSuccess is skipped and the callback receives onFail instead.
        RelationLiteDataStore.unfollowResult.emit(result)
        callback.onSuccess(result)
    }.onFailure {
        callback.onFail(
            TapTapException(
                it.getErrorMessage("取关失败")
            )
        )
    }
}
