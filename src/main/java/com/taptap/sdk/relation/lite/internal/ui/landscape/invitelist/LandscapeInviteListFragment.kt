/*
 * Shows a landscape screen where the player picks friends from a paged friend list, sees the picks
 * in a horizontal strip, can type a note, and sends each picked friend an invite message. Friend
 * pages come from RelationLiteDataStore through two flows, one for the first page and one for
 * later pages. The nextPage cursor from each page feeds the next load-more request. The invite
 * list adapter holds the selection and reports each change, so the strip adapter and the send
 * container stay in step; removing a friend from the strip reports back to unselect it in the
 * list. Search filters only the friends already loaded into RelationLiteDataStore.friendsList, in
 * memory.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isVisible
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.KeyboardChangeCallback
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.dispatchMain
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.extensions.getTrackMessageType
import com.taptap.sdk.relation.lite.internal.model.Extra
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnSendSuccessEvent
import com.taptap.sdk.relation.lite.internal.track.SearchInputEndEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.EmptyTipsView
import com.taptap.sdk.relation.lite.internal.ui.widgets.RefreshLoadRecyclerView
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchActionCallback
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchWidget
import java.util.UUID
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * Views are looked up once in onViewCreated. The keyboard callback registered there is released in
 * onDestroyView, together with the data store and the flow collectors.
 */
internal class LandscapeInviteListFragment : BaseMessengerFragment() {
    companion object {
        /**
         * The team id travels in the arguments under KEY_TEAM_ID. An empty id, the default, makes
         * the send button post "game_invite" messages; a non-empty one makes it post "team_invite"
         * messages that carry the id.
         */
        fun newInstance(teamId: String = ""): LandscapeInviteListFragment {
            return LandscapeInviteListFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_TEAM_ID", teamId)
                }
            }
        }
    }

    /**
     * Used as both the page and the block value in every tracking event this screen submits.
     */
    override val trackPage: String = "invite_play_friend_list"

    override val layoutRes: Int = R.layout.relation_lite_fragment_landscape_invite_list

    /**
     * The selection lives in this adapter: the send button reads getSelectedList from it, and its
     * listener keeps the strip below in step.
     */
    val inviteListAdapter = LandscapeInviteListAdapter()
    private val sendListAdapter = LandscapeSendFriendAdapter()
    private var sendRv: RecyclerView? = null
    private var isInitialized = false
    private var teamId: String = ""
    /**
     * Last keyword reported by the search widget. It goes into the search-end event and into the
     * saved instance state.
     */
    private var searchKeyword: String = ""
    private var searchWidget: SearchWidget? = null
    var inviteListRv: RefreshLoadRecyclerView? = null
    private var emptyContainer: EmptyTipsView? = null
    private var sendContainer: ViewGroup? = null
    var sendEdit: EditText? = null
    /**
     * Cursor returned with the last friend page. An empty value means no further page, which also
     * makes finishLoadMore receive false.
     */
    var nextPage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default and the elvis both fall back to "", so teamId stays non-null even when no
        // arguments were set.
        teamId = arguments?.getString("KEY_TEAM_ID", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isInitialized) return

        // initClickListeners looks buttons up through the fragment's view, which is already set by
        // the time onViewCreated runs.
        initClickListeners()

        searchWidget = view.findViewById(R.id.landscape_lite_invite_list_search)
        sendRv = view.findViewById(R.id.landscape_lite_invite_send_rv)
        inviteListRv = view.findViewById(R.id.landscape_lite_invite_list_rv)
        sendContainer = view.findViewById(R.id.landscape_lite_invite_send_container)
        sendEdit = view.findViewById(R.id.landscape_lite_invite_send_edit)
        emptyContainer = view.findViewById(R.id.landscape_lite_invite_list_empty_container)

        // Paired with the unregister call in onDestroyView, so the callback does not reach into
        // views that are gone.
        TapRelationLiteInternal.registerKeyboardChangeCallback(keyboardChangeCallback)

        searchWidget?.setEditBackground(R.drawable.bg_input_edit_gray_landscape)

        initInviteList()

        sendRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        sendRv?.adapter = sendListAdapter
        // Removing a friend from the strip unselects it in the list as well. isEmpty decides
        // whether the send container stays shown; fromSearch is ignored here.
        sendListAdapter.setSelectedListener(object : OnSelectedListener {
            override fun onUnselected(
                friend: FriendsListItem,
                isEmpty: Boolean,
                fromSearch: Boolean
            ) {
                inviteListAdapter.unselectFriend(friend)
                if (isEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
            }
        })

        initSearch()

        isInitialized = true
    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume to the empty-tips view.
        emptyContainer?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The data store is shared object state, so it is cleared together with this view.
        RelationLiteDataStore.clear()
        // The list's collectors end with the view; onViewCreated starts them again.
        lifecycleScope.coroutineContext.cancelChildren()
        TapRelationLiteInternal.unregisterKeyboardChangeCallback(keyboardChangeCallback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onViewStateRestored.
        outState.putString("searchKeyword", searchKeyword)
        outState.putString("nextPage", nextPage)
        outState.putBoolean("isInitialized", isInitialized)
    }

    /**
     * Android calls this after onViewCreated, so values restored here are not yet set while that
     * method runs its setup.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // Missing keys fall back to "" and false.
            searchKeyword = savedInstanceState.getString("searchKeyword", "")
            nextPage = savedInstanceState.getString("nextPage", "")
            isInitialized = savedInstanceState.getBoolean("isInitialized", false)
        }
    }

    private fun initInviteList() {
        inviteListRv?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        inviteListRv?.adapter = inviteListAdapter
        inviteListRv?.setActionEnable(true)
        // Each load-more passes the current cursor. The page it fetches arrives on
        // appendFriendsList, not as a return value.
        inviteListRv?.onLoadMore = {
            RelationLiteDataStore.fetchFriendsList(nextPage)
        }
        // Asks for the first page with an empty cursor. The result arrives on initFriendsList.
        RelationLiteDataStore.fetchFriendsList("", true)

        // collectLatest cancels the handling of a page if a newer page arrives first.
        // finishLoadMore gets whether another page exists; for example, a cursor of "" gives
        // false.
        lifecycleScope.launch {
            RelationLiteDataStore.appendFriendsList.collectLatest { friendsList ->
                inviteListRv?.finishLoadMore(friendsList.nextPage.isNotEmpty())
                nextPage = friendsList.nextPage
                dispatchMain {
                    // Later pages are appended to what the adapter already shows.
                    inviteListAdapter.addData(friendsList.list)
                }
            }
        }

        lifecycleScope.launch {
            RelationLiteDataStore.initFriendsList.collectLatest { friendsList ->
                inviteListRv?.finishLoadMore(friendsList.nextPage.isNotEmpty())
                nextPage = friendsList.nextPage
                dispatchMain {
                    // The first page replaces the adapter data and also switches between the list
                    // and the empty view.
                    updateFriendsList(friendsList.list)
                }
            }
        }
        // Selection changes in the list are mirrored into the strip adapter and the send
        // container.
        inviteListAdapter.setOnSelectedChangeListener(object : OnSelectedListener {
            override fun onSelected(
                friend: FriendsListItem,
                isEmpty: Boolean,
                fromSearch: Boolean
            ) {
                // The first pick shows the send container if it was hidden.
                sendListAdapter.addData(friend)
                if (sendContainer?.isVisible == false) {
                    sendContainer?.visible()
                }
                // Picking from a search result ends the search and puts the full loaded list back.
                if (fromSearch) {
                    searchWidget?.reset()
                    updateFriendsList(RelationLiteDataStore.friendsList)
                }
            }

            override fun onUnselected(
                friend: FriendsListItem,
                isEmpty: Boolean,
                fromSearch: Boolean
            ) {
                // isEmpty reports whether any selection is left. With none left, the send
                // container is hidden.
                sendListAdapter.removeData(friend)
                if (isEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
                if (fromSearch) {
                    searchWidget?.reset()
                    // Restores the full loaded list into the adapter after a pick made during
                    // search.
                    inviteListAdapter.setData(RelationLiteDataStore.friendsList)
                }
            }
        })
    }

    /**
     * Hiding the keyboard while a search is active counts as the end of search input. The event
     * reports the keyword and the adapter's itemCount as the result count; for example, 3 shown
     * rows give "3".
     */
    private val keyboardChangeCallback: KeyboardChangeCallback = object : KeyboardChangeCallback {
        override fun onKeyboardHidden() {
            if (searchWidget?.isSearching == true) {
                SearchInputEndEvent.Builder()
                    .action("searchInputEnd")
                    .page(trackPage)
                    .objectType("search_user")
                    .putExtras("search_keyword", searchKeyword)
                    .putExtras(
                        "search_result_cnt",
                        inviteListAdapter.itemCount.toString()
                    )
                    .build()
                    .submit()
            }
        }
    }

    private fun initClickListeners() {
        view?.findViewById<View>(R.id.landscape_lite_invite_list_close)
            ?.setDebounceClickListener {
                // The close button ends the hosting activity, not just this fragment.
                activity?.finish()
            }

        view?.findViewById<View>(R.id.landscape_lite_invite_send_button)
            ?.setDebounceClickListener {
                // With nothing selected, the button only shows a toast; no tracking event is sent
                // and no message goes out.
                if (inviteListAdapter.getSelectedList().isEmpty()) {
                    showToast("请至少选择一位好友")
                    return@setDebounceClickListener
                }
                // The user ids are taken from the list adapter's selection, not from the strip
                // adapter.
                val userIds = inviteListAdapter.getSelectedList().map {
                    it.user.sdkUserId
                }
                // One click event covers the whole batch, with the ids joined by commas; for
                // example, two friends give "id1,id2".
                InvitePlaySendBtnClickEvent.Builder()
                    .action("click")
                    .page(trackPage)
                    .objectType("invite_play_send_btn")
                    .putExtras("invite_friends_list", userIds.joinToString(","))
                    .putExtras("invite_text", sendEdit?.text.toString())
                    .putExtras("block", trackPage)
                    .build()
                    .submit()

                // One sendId is shared by every message sent from this click. It is also reported
                // as send_message_id in failure events.
                val sendId = UUID.randomUUID().toString()

                // A non-empty teamId means a team invite. Otherwise the else branch sends a game
                // invite.
                if (teamId.isNotEmpty()) {
                    userIds.forEach { userId ->
                        val text = sendEdit?.text.toString()
                        val request = MessageSharingReq(
                            params = MessageParams(
                                "team_invite",
                                TapRelationLiteInternal.getTapAppId(),
                                Extra(teamId)
                            )
                        )
                        // If encoding fails, the error is logged and the fixed fallback string
                        // becomes the content, so the message is still sent.
                        val content = try {
                            TapJson.json.encodeToString(request)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        } ?: "json convert error"
                        // One request is made per selected user, and each request gets its own
                        // callback bound to that userId.
                        RelationLiteRepository.sendSharingMessage(
                            MessageShareRequest(userId, "user", text, content, sendId),
                            object : TapTapCallback<SendSharingMessageResult> {
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    // One success event is submitted for each message in the
                                    // result, and each carries that message's id and type.
                                    result.list.forEach { message ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(trackPage)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", userId)
                                            .putExtras("invite_text", sendEdit?.text.toString())
                                            .putExtras("block", trackPage)
                                            .putExtras("message_type", message.getTrackMessageType())
                                            .putExtras("message_id", message.messageId)
                                            .putExtras("game_id", TapRelationLiteInternal.getTapAppId())
                                            .build()
                                            .submit()
                                    }
                                    // Each successful user shows this toast and schedules
                                    // finishing 500 ms later. With several friends selected, this
                                    // happens once per success. If the view is already gone, no
                                    // finish is scheduled.
                                    showToast("邀请成功")
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                override fun onFail(exception: TapTapException) {
                                    // The toast uses the exception's message when getErrorMessage
                                    // yields one, and the given default otherwise. For the tracked
                                    // type, an empty note counts as a team-join invite, and any
                                    // text counts as "message_words".
                                    showToast(exception.getErrorMessage("邀请失败"))
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", userId)
                                        .putExtras("invite_text", sendEdit?.text.toString())
                                        .putExtras("block", trackPage)
                                        .putExtras(
                                            "message_type",
                                            if (sendEdit?.text.isNullOrEmpty())
                                                "message_invite_join_game_team"
                                            else "message_words"
                                        )
                                        .putExtras("send_message_id", sendId)
                                        .build()
                                        .submit()
                                }
                            }
                        )
                    }
                } else {
                    // Same flow as the team branch, except for the "game_invite" kind. Extra still
                    // receives teamId, which is empty here.
                    userIds.forEach { userId ->
                        val text = sendEdit?.text.toString()
                        val request = MessageSharingReq(
                            params = MessageParams(
                                "game_invite",
                                TapRelationLiteInternal.getTapAppId(),
                                Extra(teamId)
                            )
                        )
                        val content = try {
                            TapJson.json.encodeToString(request)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        } ?: "json convert error"
                        RelationLiteRepository.sendSharingMessage(
                            MessageShareRequest(userId, "user", text, content, sendId),
                            object : TapTapCallback<SendSharingMessageResult> {
                                // Same per-message success tracking as the team branch.
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    result.list.forEach { message ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(trackPage)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", userId)
                                            .putExtras("invite_text", sendEdit?.text.toString())
                                            .putExtras("block", trackPage)
                                            .putExtras("message_type", message.getTrackMessageType())
                                            .putExtras("game_id", TapRelationLiteInternal.getTapAppId())
                                            .putExtras("message_id", message.messageId)
                                            .build()
                                            .submit()
                                    }
                                    // Same toast and delayed finish as the team branch, once per
                                    // successful user.
                                    showToast("邀请成功")
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                override fun onFail(exception: TapTapException) {
                                    // Here an empty note is tracked as an online game invite
                                    // instead of a team-join invite.
                                    showToast(exception.getErrorMessage("邀请失败"))
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", userId)
                                        .putExtras("invite_text", sendEdit?.text.toString())
                                        .putExtras("block", trackPage)
                                        .putExtras(
                                            "message_type",
                                            if (sendEdit?.text.isNullOrEmpty())
                                                "message_invite_game_online"
                                            else
                                                "message_words"
                                        )
                                        .putExtras("send_message_id", sendId)
                                        .build()
                                        .submit()
                                }
                            }
                        )
                    }
                }
            }
    }

    /**
     * Search runs only on the friends already loaded in memory. Load-more actions are switched off
     * while a keyword is active and back on when the search is cancelled.
     */
    private fun initSearch() {
        searchWidget?.setEnableCancel(true)
        searchWidget?.setActionCallback(object : SearchActionCallback {
            override fun onStartSearching() {
                RelationLiteTracker.click(
                    trackPage, "search_user_input",
                    hashMapOf(Pair("ui_style_type", "horizontal_screen"))
                )
                // Starting a search empties the list until a keyword is typed.
                inviteListAdapter.setData(emptyList())
            }

            override fun onKeywordChange(keyword: String) {
                searchKeyword = keyword
                // An empty keyword leaves an empty list showing, with the empty view hidden rather
                // than any tips type.
                if (keyword.isEmpty()) {
                    inviteListAdapter.setData(emptyList())
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                    return
                }
                // Turned back on in onCancelSearch.
                inviteListRv?.setActionEnable(false)
                // The match is case-insensitive on either name or alias; for example, "ab" matches
                // "AbC". Friends on pages that have not been loaded cannot match.
                val searchResult = RelationLiteDataStore.friendsList.filter {
                    it.user.name.contains(
                        keyword, ignoreCase = true
                    ) || it.user.alias.contains(
                        keyword, ignoreCase = true
                    )
                }
                // No match shows tips type 2, which differs from the type 1 that updateFriendsList
                // uses for an empty friend list.
                if (searchResult.isEmpty()) {
                    inviteListRv?.gone()
                    emptyContainer?.setTipsType(2)
                    emptyContainer?.show()
                } else {
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                }
                // The keyword is passed along with the matches.
                inviteListAdapter.setSearchData(searchResult, keyword)
            }

            override fun onCancelSearch(edit: EditText) {
                inviteListRv?.setActionEnable(true)
                // Uses the search field's window token to close the keyboard before restoring the
                // full list.
                imeService.hideSoftInputFromWindow(edit.windowToken, 0)
                updateFriendsList(RelationLiteDataStore.friendsList)
            }
        })
    }


    /**
     * Replaces the list data. An empty list also hides the search widget along with the list and
     * shows tips type 1, since there is nothing to search.
     */
    fun updateFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            emptyContainer?.setTipsType(1)
            emptyContainer?.show()
            inviteListRv?.gone()
            searchWidget?.gone()
        } else {
            emptyContainer?.hide()
            inviteListRv?.visible()
            searchWidget?.visible()
        }
        inviteListAdapter.setData(list)
    }
}
