/*
 * Fetches one page of the friend list from the friend-lite list-by-me endpoint using continuation
 * tokens, with a fixed retry strategy; any failure, including one raised by the retry itself,
 * becomes a TapTapException for onFail.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList

internal suspend fun getFriendsList(
    callback: TapTapCallback<RelationLiteUserList>,
    nextPage: String,
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            // Only a non-empty nextPage adds the continuation_token body; the URL is the same for
            // every page, so paging rests entirely on that token.
            if (nextPage.isNotEmpty()) {
                RelationLiteRepository.apiService.getRelationLiteUserList(
                    url = baseUrl + "/friend-lite/v1/list-by-me",
                    body = mapOf("continuation_token" to nextPage)
                )
            } else {
                RelationLiteRepository.apiService.getRelationLiteUserList(
                    url = baseUrl + "/friend-lite/v1/list-by-me"
                )
            }
        }
        callback.onSuccess(result)
    }.onFailure { th ->
        callback.onFail(
            TapTapException(th.getErrorMessage("获取好友列表失败"))
        )
    }
}
