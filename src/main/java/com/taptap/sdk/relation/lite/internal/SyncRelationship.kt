/*
 * Reports a friend relationship change to the relation-lite sync endpoint, with a fixed retry
 * strategy. The reply is not used: success is reported as true, while a failure goes to onFail and
 * is then logged with every input field.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest

internal suspend fun syncRelationship(
    callback: TapTapCallback<Boolean>,
    action: Int,
    nickname: String,
    friendNickname: String,
    friendOpenId: String,
    friendUnionId: String,
) {
    runCatching {
        RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            // The request is built inside the retried block, so each run of the block takes a new
            // timestamp from TapTime.currentTimeInMillis.
            RelationLiteRepository.apiService.syncRelation(
                SyncRelationshipRequest(
                    action = action,
                    timestamp = TapTime.currentTimeInMillis,
                    nickname = nickname,
                    friendNickname = friendNickname,
                    friendOpenId = friendOpenId,
                    friendUnionId = friendUnionId
                )
            )
        }
        callback.onSuccess(true)
    }.onFailure { th ->
        callback.onFail(
            TapTapException(th.getErrorMessage("同步好友关系失败"))
        )
        // The exception given to onFail is built from the message alone, so this log keeps the
        // inputs and the original throwable.
        logError(
            "syncRelationship failed: " +
                    "action=$action, " +
                    "nickname=$nickname, " +
                    "friendNickname=$friendNickname, " +
                    "friendOpenId=$friendOpenId, " +
                    "friendUnionId=$friendUnionId",
            th
        )
    }
}
