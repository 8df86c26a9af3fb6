/*
 * Fetches one page of the friend list as a FriendsList from the friend list-by-me endpoint,
 * retried under a fixed strategy, with the result or a TapTapException passed to the callback.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsList

internal suspend fun getFriendsListInternal(
    callback: TapTapCallback<FriendsList>,
    nextPage: String,
) {
    runCatching {
        val result = RetryUtils.retry(
            strategy = RetryStrategy.Fixed()
        ) {
            // nextPage holds the full URL of the following page
            if (nextPage.isNotEmpty()) {
                // Unlike the friend-lite list calls, paging here swaps the whole URL rather than
                // sending a token body, and an empty nextPage falls back to the first-page URL
                // built from baseUrl.
                RelationLiteRepository.apiService.getFriendsList(url = nextPage)
            } else {
                RelationLiteRepository.apiService.getFriendsList(baseUrl + "/friend/v1/list-by-me")
            }
        }
        callback.onSuccess(result)
    }.onFailure { th ->
        callback.onFail(
            TapTapException(th.getErrorMessage("获取好友列表失败"))
        )
    }
}
