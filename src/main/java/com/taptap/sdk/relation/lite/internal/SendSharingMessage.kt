/*
 * Sends a MessageShareRequest as a sharing message through the relation-lite API, retried under a
 * fixed strategy, and passes the SendSharingMessageResult to onSuccess.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult

internal suspend fun sendSharingMessage(
    callback: TapTapCallback<SendSharingMessageResult>,
    request: MessageShareRequest
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            RelationLiteRepository.apiService.sendSharingMessage(request)
        }
        callback.onSuccess(result)
    }.onFailure {
        // Failures from the request or the retry become a TapTapException whose message
        // getErrorMessage builds from the throwable, given a Chinese "send failed" text.
        callback.onFail(
            TapTapException(
                it.getErrorMessage("发送失败")
            )
        )
    }
}
