/*
 * Keeps an in-memory cache of the friends list and publishes each fetch's outcome through shared
 * flows. fetchFriendsList asks RelationLiteRepository for a page. On success with an empty cursor
 * it replaces the cache and emits on initFriendsList; with a non-empty cursor it appends and emits
 * on appendFriendsList, all inside dataStoreScope. The follow, unfollow and profile-tip flows only
 * carry events, and clear() resets the cache and the replay.
 */
package com.taptap.sdk.relation.lite.internal.datastore

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal object RelationLiteDataStore {
    // region 好友列表数据
    /**
     * Replays the first page to a screen whose collector subscribes after the answer came; clear()
     * drops it.
     */
    val initFriendsList = MutableSharedFlow<FriendsList>(replay = 1)
    /**
     * With no replay, a page emitted while nobody collects is never seen by later subscribers.
     */
    val appendFriendsList = MutableSharedFlow<FriendsList>()

    private val _friendsList = mutableListOf<FriendsListItem>()

    /**
     * Returns the backing mutable list itself, so a holder sees later clears and additions.
     */
    val friendsList: List<FriendsListItem>
        get() = _friendsList

    /**
     * @param nextPage 下一页标识，为空时加载第一页
     * @param forceUpdate 是否强制刷新
     */
    fun fetchFriendsList(
        nextPage: String = "",
        forceUpdate: Boolean = false
    ) {
        // A forced refresh empties the cache immediately, before the repository answers, so
        // readers briefly see an empty list.
        if (forceUpdate) {
            _friendsList.clear()
        }
        RelationLiteRepository.getFriendsListInternal(nextPage,
            object : TapTapCallback<FriendsList> {
                override fun onSuccess(result: FriendsList) {
                    dataStoreScope.launch {
                        // The requested cursor, not the result's, decides replace or append: ""
                        // replaces, while any other value such as "p2" appends.
                        if (nextPage.isEmpty()) {
                            setFriendsList(result.list)
                            initFriendsList.emit(result)
                        } else {
                            appendFriendsList(result.list)
                            appendFriendsList.emit(result)
                        }
                    }
                }

                // A further page's collectors still hear of it: no items, and the same cursor to
                // try again.
                override fun onFail(exception: TapTapException) {
                    // A failed first page emits nothing, so initFriendsList keeps replaying its
                    // previous value.
                    if (nextPage.isNotEmpty()) {
                        dataStoreScope.launch { appendFriendsList.emit(FriendsList(nextPage = nextPage)) }
                    }
                }
            })
    }

    @Synchronized
    fun setFriendsList(list: List<FriendsListItem>) {
        // An empty first page empties the cached list.
        _friendsList.clear()
        if (list.isEmpty()) {
            return
        }
        _friendsList.addAll(list)
    }

    @Synchronized
    fun appendFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            return
        }
        _friendsList.addAll(list)
    }
    //endregion

    // region 关注\取消关注
    val followResult = MutableSharedFlow<FriendsFollowItem>()
    val unfollowResult = MutableSharedFlow<FriendsFollowItem>()
    val showUserProfileTips = MutableSharedFlow<Boolean>()
    
    //endregion

    fun clear() {
        _friendsList.clear()
        initFriendsList.resetReplayCache()
    }
}
