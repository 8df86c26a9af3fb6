/*
 * Declares the kotlinx.serialization shapes of relation requests and replies. SerialName maps the
 * snake_case JSON keys, and the defaults on reply types let an absent key decode to an empty value
 * instead of failing. Reply types nest: a FriendsList holds FriendsListItem entries, and each of
 * those holds a UserInfo. A share request carries a whole MessageSharingReq as the string in its
 * message field.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user of the public relation lists, as the engine bridge hands it on. */
@Serializable
data class RelationLiteUserItem(
    @SerialName("open_id") val openId: String = "",
    @SerialName("union_id") val unionId: String = "",
    val name: String = "",
    val avatar: String = "",
)

/**
 * One page of RelationLiteUserItem entries with its truncation flag and continuation token, both
 * empty-valued when the reply leaves them out.
 */
@Serializable
internal data class RelationLiteUserList(
    val list: List<RelationLiteUserItem> = emptyList(),
    @SerialName("is_truncated") val isTruncated: Boolean = false,
    @SerialName("next_continuation_token") val nextContinuationToken: String = "",
)

/** The user of a friends-list item and of a user profile. */
@Serializable
data class UserInfo(
    @SerialName("sdk_user_id") val sdkUserId: String = "",
    val name: String = "",
    val alias: String = "",
    val avatar: String = "",
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    @SerialName("is_deactivated") val isDeactivated: Boolean = false,
)

/** type 1 is in game, 2 is online; any other hides the label. */
@Serializable
internal data class ActivityLabel(val type: Int = 0, val text: String = "")

/**
 * Both parts default to empty instances, so an item missing either still decodes.
 */
@Serializable
internal data class FriendsListItem(
    val user: UserInfo = UserInfo(),
    @SerialName("activity_status") val activityStatus: FriendActivityStatus = FriendActivityStatus(),
)

/** nextPage is the full URL of the following page, empty on the last one. */
@Serializable
internal data class FriendsList(
    val list: List<FriendsListItem> = emptyList(),
    @SerialName("next_page") val nextPage: String = "",
)

/**
 * Has no properties, so it encodes as an empty JSON object; the same holds for the two empty
 * classes further down.
 */
@Serializable
internal class FriendsApplyListItem

@Serializable
internal data class FriendsFollowItem(
    @SerialName("sdk_user_id") val sdkUserId: String = "",
    val following: Boolean = false,
)

/**
 * sdkUserId has no default, so every request must name the user.
 */
@Serializable
internal data class UserFollowRequest(@SerialName("sdk_user_id") val sdkUserId: String)

/**
 * following means the signed-in user follows this one; followedBy means this one follows the
 * signed-in user; both true means they follow each other.
 */
@Serializable
data class Friendship(
    val following: Boolean = false,
    @SerialName("followed_by") val followedBy: Boolean = false,
)

/**
 * Example: completedCount 3 with achievementsTotal 10 means three of ten achievements are done.
 */
@Serializable
data class Achievement(
    @SerialName("completed_count") val completedCount: Int = 0,
    @SerialName("achievements_total") val achievementsTotal: Int = 0,
    @SerialName("has_platinum") val hasPlatinum: Boolean = false,
)

/** A user's card; friendship is seen from the signed-in user. */
@Serializable
data class UserProfile(
    val user: UserInfo = UserInfo(),
    val friendship: Friendship = Friendship(),
    @SerialName("spent_tips") val spentTips: String = "",
    val achievement: Achievement = Achievement(),
)

/** type "user" is typed text; objType names the card otherwise. */
@Serializable
internal data class MessageItem(
    @SerialName("message_id") val messageId: String = "",
    val type: String = "",
    @SerialName("obj_type") val objType: String = "",
)

@Serializable
internal data class SendSharingMessageResult(val list: List<MessageItem> = emptyList())

@Serializable
internal class MessageSendRequest

@Serializable
internal class SendMessageResult

/**
 * message is the JSON of a [MessageSharingReq]; content is the text typed with it; sendMessageId
 * is made by the client for each send.
 */
@Serializable
internal data class MessageShareRequest(
    @SerialName("receive_object_id") val receiveObjectId: String,
    @SerialName("receive_object_type") val receiveObjectType: String,
    val content: String = "",
    val message: String,
    @SerialName("send_message_id") val sendMessageId: String,
)

/**
 * Encoded to JSON on its own and placed in MessageShareRequest.message as text.
 */
@Serializable
internal data class MessageSharingReq(val params: MessageParams)

/** action is "game_invite" or "team_invite". */
@Serializable
internal data class MessageParams(
    val action: String,
    @SerialName("game_id") val gameId: String = "",
    val extra: Extra = Extra(),
)

@Serializable
internal data class Extra(@SerialName("team_id") val teamId: String = "")

/**
 * No field has a default, so the caller must set all six.
 */
@Serializable
internal data class SyncRelationshipRequest(
    val action: Int,
    val timestamp: Long,
    val nickname: String,
    @SerialName("friend_nickname") val friendNickname: String,
    @SerialName("friend_open_id") val friendOpenId: String,
    @SerialName("friend_union_id") val friendUnionId: String,
)
