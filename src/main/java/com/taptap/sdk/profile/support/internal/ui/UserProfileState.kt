package com.taptap.sdk.profile.support.internal.ui

/**
 * What the user card shows, made by SimpleUserProfileViewModel from the profile.
 */
data class UserProfileState(
    val isSelf: Boolean,
    val nickname: String,
    val avatarUrl: String,
    val backgroundAveColor: String,
    val backgroundUrl: String?,
    val gameTime: String,
    val achievementCompletedCount: Int,
    val achievementTotalCount: Int,
    val hasPlatinum: Boolean,
    val leaderboardName: String,
    val leaderboardId: String,
    val leaderboardRank: Int?,
    val leaderboardRankDisplay: String?,
    val isFollowing: Boolean,
    val followedBy: Boolean,
    val sdkUserId: String,
    val isDeleted: Boolean,
    val isDeactivated: Boolean,
)
