/*
 * Serializable model pairing an activity label with the user id read from the sdk_user_id key;
 * both fields default when absent.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FriendActivityStatus(
    var label: ActivityLabel = ActivityLabel(),
    @SerialName("sdk_user_id")
    val sdkUserId: String = ""
)
