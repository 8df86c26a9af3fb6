/*
 * Looks up a user's profile by sending both openId and unionId to the relation-lite profile
 * endpoint, retried under a fixed strategy, and delivers the UserProfile or a TapTapException to
 * the callback.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.UserProfile

internal suspend fun getUserProfile(
    callback: TapTapCallback<UserProfile>,
    openId: String, unionId: String
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            // Both ids are always sent, as open_id and union_id, even when one of them is an empty
            // string.
            RelationLiteRepository.apiService.fetchUserProfile(mapOf("open_id" to openId, "union_id" to unionId))
        }
        callback.onSuccess(result)
    }.onFailure { th ->
        callback.onFail(
            TapTapException(th.getErrorMessage("获取用户信息失败"))
        )
    }
}
