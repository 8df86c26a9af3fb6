/*
 * Builds a user card on the IO dispatcher from three blocking profile calls, and runs follow and
 * unfollow there too.
 */
package com.taptap.sdk.profile.internal.repo

import com.taptap.sdk.profile.internal.model.FollowResult
import com.taptap.sdk.profile.internal.model.UserProfileResult
import com.taptap.sdk.profile.internal.network.api.ProfileApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserProfileRepository(private val apiService: ProfileApiService) {

    /** The card of the user with this open or union id, with their time and achievements in this game. */
    suspend fun getUserProfile(openId: String, unionId: String): UserProfileResult = withContext(Dispatchers.IO) {
        // The profile comes first because the next two calls need its sdkUserId. The calls run one
        // after another, and an exception from any of them ends the whole call with no partial
        // card.
        val profile = apiService.getProfile(openId, unionId)
        UserProfileResult(
            user = profile.user,
            friendship = profile.friendship,
            leaderboard = profile.leaderboard,
            spentTips = apiService.getGameTime(profile.user.sdkUserId).spentTips,
            achievement = apiService.getAchievements(profile.user.sdkUserId),
        )
    }

    suspend fun follow(userId: String): FollowResult = withContext(Dispatchers.IO) { apiService.follow(userId) }

    suspend fun unfollow(userId: String): FollowResult = withContext(Dispatchers.IO) { apiService.unfollow(userId) }
}
