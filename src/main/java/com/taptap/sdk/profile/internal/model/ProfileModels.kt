/*
 * Server models for the user card, decoded from JSON with kotlinx.serialization. Every field has a
 * default, so a key the answer lacks yields an empty string, false, zero or null rather than a
 * decode error. UserProfileResult is built in code, joining ProfileInfo, GameTime and
 * AchievementSummary.
 */
package com.taptap.sdk.profile.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackgroundImage(val color: String? = null, val url: String? = null)

/**
 * sdkUserId is the id that the game-time, achievement and follow requests take.
 */
@Serializable
data class ProfileUser(
    @SerialName("sdk_user_id") val sdkUserId: String = "",
    val name: String = "",
    val avatar: String = "",
    @SerialName("background_image") val backgroundImage: BackgroundImage? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    @SerialName("is_deactivated") val isDeactivated: Boolean = false,
)

/**
 * A flag the server leaves out is null here, unlike in FollowResult, where it becomes false.
 */
@Serializable
data class ProfileFriendship(
    val following: Boolean? = null,
    @SerialName("followed_by") val followedBy: Boolean? = null,
)

@Serializable
data class LeaderboardScore(val rank: Int? = null, @SerialName("rank_display") val rankDisplay: String? = null)

@Serializable
data class Leaderboard(
    @SerialName("leaderboard_name") val leaderboardName: String? = null,
    @SerialName("leaderboard_id") val leaderboardId: String? = null,
    val score: LeaderboardScore? = null,
)

/** The answer of the profile endpoint. */
@Serializable
data class ProfileInfo(
    val user: ProfileUser = ProfileUser(),
    val friendship: ProfileFriendship = ProfileFriendship(),
    val leaderboard: Leaderboard? = null,
)

/**
 * spentTips is display text, as the server sends it.
 */
@Serializable
data class GameTime(@SerialName("spent_tips") val spentTips: String = "")

@Serializable
data class AchievementSummary(
    @SerialName("completed_count") val completedCount: Int = 0,
    @SerialName("achievements_total") val achievementsTotal: Int = 0,
    @SerialName("has_platinum") val hasPlatinum: Boolean = false,
)

/** A user card: the profile with the game time and achievements of this game. */
data class UserProfileResult(
    val user: ProfileUser,
    val friendship: ProfileFriendship,
    val leaderboard: Leaderboard?,
    val spentTips: String,
    val achievement: AchievementSummary,
)

/**
 * Both flags after a follow or unfollow.
 */
@Serializable
data class FollowResult(val following: Boolean = false, @SerialName("followed_by") val followedBy: Boolean = false)
