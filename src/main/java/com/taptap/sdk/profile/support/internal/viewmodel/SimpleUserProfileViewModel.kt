/*
 * Holds the state of a user-profile card and pushes each change to registered listener callbacks.
 * getUserProfile sets Loading, then fetches through the repository in a coroutine on the main
 * dispatcher, and maps the response into a UserProfileState wrapped in Success, or into Error with
 * a toast. follow and unfollow only rewrite the two friendship flags of an existing Success state;
 * otherwise they still toast success but leave the state as it is. Invite and chat requests are
 * forwarded to whichever relation service is installed. onCleared must come last: it drops
 * listeners and cancels the scope, so later launches never run.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.profile.internal.network.api.provideApiService
import com.taptap.sdk.profile.internal.repo.UserProfileRepository
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.internal.utils.LoginHelper
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.relation.api.RelationService
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 简单的用户资料 ViewModel
 * 不依赖 Android Jetpack，仅使用协程处理异步操作
 */
class SimpleUserProfileViewModel(
    private val repository: UserProfileRepository = UserProfileRepository(provideApiService())
) {
    /**
     * Resolved on first use and null when no RelationService is registered, in which case the ?.
     * calls below do nothing.
     */
    private val relationService by lazy {
        ServiceManagerComponent.injectOrNull<RelationService>()
    }

    private val relationLiteService by lazy {
        ServiceManagerComponent.injectOrNull<RelationLiteService>()
    }

    // 页面状态
    sealed class UiState {
        object Loading : UiState()
        data class Success(val data: UserProfileState) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Coroutines launched here run on Main, so state updates from them reach listeners on the main
     * thread; SupervisorJob keeps one failing child from cancelling its siblings.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val stateListeners = mutableListOf<(UiState) -> Unit>()
    /**
     * Starts as Loading, so a listener added before any fetch receives Loading at once.
     */
    private var currentState: UiState = UiState.Loading

    /**
     * Listeners run synchronously, in registration order, on the calling thread.
     */
    private fun setCurrentState(value: UiState) {
        currentState = value
        stateListeners.forEach { listener ->
            listener(value)
        }
    }

    /**
     * There is no duplicate check: the same lambda added twice receives every update twice, and
     * one remove call takes out only one occurrence.
     */
    fun addStateListener(listener: (UiState) -> Unit) {
        stateListeners.add(listener)
        // 立即通知当前状态
        listener(currentState)
    }

    fun removeStateListener(listener: (UiState) -> Unit) {
        stateListeners.remove(listener)
    }

    fun getUserProfile(openId: String, unionId: String) {
        // Runs on the caller's thread before the launch, so listeners see Loading before any
        // network work starts.
        setCurrentState(UiState.Loading)
        // Uses the login state at call time, not at response time.
        val isSelf = LoginHelper.isPlayerSelf(openId, unionId)
        coroutineScope.launch {
            try {
                val result = repository.getUserProfile(openId, unionId)
                // A missing background or leaderboard gives "" for the color, name and id, but
                // null for the URL and rank. Missing friendship flags become false.
                val state = UserProfileState(
                    isSelf = isSelf,
                    nickname = result.user.name,
                    avatarUrl = result.user.avatar,
                    backgroundAveColor = result.user.backgroundImage?.color ?: "",
                    backgroundUrl = result.user.backgroundImage?.url,
                    gameTime = result.spentTips,
                    achievementCompletedCount = result.achievement.completedCount,
                    achievementTotalCount = result.achievement.achievementsTotal,
                    hasPlatinum = result.achievement.hasPlatinum,
                    leaderboardName = result.leaderboard?.leaderboardName ?: "",
                    leaderboardId = result.leaderboard?.leaderboardId ?: "",
                    leaderboardRank = result.leaderboard?.score?.rank,
                    leaderboardRankDisplay = result.leaderboard?.score?.rankDisplay,
                    isFollowing = result.friendship.following ?: false,
                    followedBy = result.friendship.followedBy ?: false,
                    sdkUserId = result.user.sdkUserId,
                    isDeleted = result.user.isDeleted,
                    isDeactivated = result.user.isDeactivated
                )

                setCurrentState(UiState.Success(state))
            } catch (e: Throwable) {
                // A null exception message falls back to the same text that the toast uses.
                setCurrentState(UiState.Error(e.message ?: "获取用户信息失败"))
                showErrorToast(e, "获取用户信息失败")
            }
        }
    }

    /**
     * 关注
     */
    fun follow(userId: String) {
        coroutineScope.launch {
            try {
                val result = repository.follow(userId)
                // Read after the request returns. If getUserProfile has reset the state to Loading
                // in the meantime, the new flags are dropped.
                val currentState = currentState
                if (currentState is UiState.Success) {
                    // Tracking fires only when a Success state exists. Here it is submitted before
                    // the state changes; unfollow does it after.
                    DefaultTrackEvent.Builder("follow")
                        .page("user_card")
                        .objectType("user")
                        .putExtras("follow_sdk_user_id", userId)
                        .build().submit()
                    val newState = currentState.data.copy(
                        isFollowing = result.following,
                        followedBy = result.followedBy
                    )
                    setCurrentState(UiState.Success(newState))
                }

                // The launch already runs on Main, so this withContext does not change threads.
                withContext(Dispatchers.Main) {
                    showToast("关注成功")
                }
            } catch (e: Throwable) {
                showErrorToast(e, "关注失败")
            }
        }
    }

    /**
     * 取消关注
     */
    fun unfollow(userId: String) {
        coroutineScope.launch {
            try {
                val result = repository.unfollow(userId)
                val currentState = currentState

                if (currentState is UiState.Success) {
                    val newState = currentState.data.copy(
                        isFollowing = result.following,
                        followedBy = result.followedBy
                    )
                    setCurrentState(UiState.Success(newState))
                    DefaultTrackEvent.Builder("not_follow")
                        .page("user_card")
                        .objectType("user")
                        .putExtras("follow_sdk_user_id", userId)
                        .build().submit()
                }

                withContext(Dispatchers.Main) {
                    showToast("取消关注成功")
                }
            } catch (e: Throwable) {
                showErrorToast(e, "取关失败")
            }
        }
    }

    /**
     * 邀请好友一起玩
     */
    fun inviteGame(userId: String) {
        // The full relation module wins when the checker reports both modules. If neither is
        // reported, the call does nothing.
        if (TapSdkChecker.checkModule("TapRelation")) {
            relationService?.inviteGame(userId)
        } else if (TapSdkChecker.checkModule("TapRelationLite")) {
            relationLiteService?.inviteGame(userId)
        }
    }

    /**
     * 私聊
     */
    fun chatFriend(userId: String) {
        // Unlike inviteGame, there is no lite fallback, so without TapRelation this call does
        // nothing.
        if (TapSdkChecker.checkModule("TapRelation")) {
            relationService?.chatFriend(userId)
        }
    }

    /**
     * 显示错误提示
     */
    private fun showErrorToast(error: Throwable, fallbackMessage: String) {
        // Queued as its own coroutine, so the toast appears after the current main-thread work.
        // Being offline takes priority over the server's message, and any other error gets the
        // fallback text.
        coroutineScope.launch(Dispatchers.Main) {
            if (!NetworkUtil.isNetworkAvailable(TapTapKit.getContext())) {
                showToast("当前无网络连接")
            } else if (error is TapNetworkException) {
                showToast(error.err.msg)
            } else {
                showToast(fallbackMessage)
            }
        }
    }

    /**
     * 清理资源
     */
    fun onCleared() {
        stateListeners.clear()
        // After this, the instance cannot be reused: its launches never run their bodies, and
        // state changes no longer reach anyone.
        coroutineScope.cancel()
    }
}
