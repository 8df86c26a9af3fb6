/*
 * Serializable list of friend-apply items plus the next_page value; both fields default to empty
 * when missing from the input.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FriendsApplyList(
    val list: List<FriendsApplyListItem> = emptyList(),
    @SerialName("next_page") val nextPage: String = "",
)
