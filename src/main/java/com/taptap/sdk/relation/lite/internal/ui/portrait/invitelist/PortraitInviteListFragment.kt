/*
 * Shows a portrait screen where the player picks friends from a paged friend list and sends each
 * one an invite message, either to a team or to the game. Friend pages arrive through two
 * RelationLiteDataStore flows collected in lifecycleScope; the fetch calls only start a load.
 * nextPage carries the paging cursor from one flow emission to the next load-more request. Two
 * adapters mirror each other: picking a friend in the vertical list adds it to the horizontal send
 * strip, and removing it from the strip unselects it in the list. Search filters the
 * already-loaded friendsList locally, and onDestroyView undoes the store, collector and keyboard
 * setup made in onViewCreated.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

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
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.KeyboardChangeCallback
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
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
import com.taptap.sdk.relation.lite.internal.track.SearchInputClickEvent
import com.taptap.sdk.relation.lite.internal.track.SearchInputEndEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.EmptyTipsView
import com.taptap.sdk.relation.lite.internal.ui.widgets.RefreshLoadRecyclerView
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchActionCallback
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchWidget
import java.util.UUID
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.encodeToString

/**
 * Fragment whose teamId argument decides the invite kind: a non-empty id sends "team_invite"
 * payloads, an empty one "game_invite" payloads.
 */
internal class PortraitInviteListFragment : BaseMessengerFragment() {

    companion object {
        /**
         * Stores teamId under "KEY_TEAM_ID", the same key onCreate reads back; a fragment created
         * without this factory has an empty teamId and so takes the game-invite branch.
         */
        fun newInstance(teamId: String): PortraitInviteListFragment {
            return PortraitInviteListFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_TEAM_ID", teamId)
                }
            }
        }
    }

    /**
     * Page name sent with every tracking event here, and also reused as the "block" extra.
     */
    override val trackPage: String = "invite_play_friend_list"

    override val layoutRes: Int = R.layout.relation_lite_fragment_portrait_invite

    /**
     * Read once in onCreate; empty means no team, which selects the game-invite path in the send
     * handler.
     */
    private var teamId: String = ""

    private var searchWidget: SearchWidget? = null

    private var sendRv: RecyclerView? = null
    private var inviteListRv: RefreshLoadRecyclerView? = null
    private var sendContainer: ViewGroup? = null
    private var emptyContainer: EmptyTipsView? = null

    /**
     * Latest text from the search widget, kept so the keyboard-hidden tracking event can report
     * it.
     */
    private var searchKeyword: String = ""

    private var sendEdit: EditText? = null

    /**
     * Both adapters are property initializers, so they belong to the fragment rather than the view
     * and outlive a view recreation; onViewCreated reattaches them and sets their listeners again.
     */
    private val inviteListAdapter = PortraitInviteListAdapter()
    private val sendListAdapter = PortraitSendFriendAdapter()
    /**
     * Cursor for the next friend page, overwritten by each emission of either flow; an empty value
     * means no more pages.
     */
    private var nextPage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "" when there are no arguments or the key is absent, so teamId is never
        // null.
        teamId = arguments?.getString("KEY_TEAM_ID", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchWidget = view.findViewById(R.id.portrait_invite_search_widget)
        sendRv = view.findViewById(R.id.portrait_invite_send_rv)
        inviteListRv = view.findViewById(R.id.portrait_invite_list_rv)
        sendContainer = view.findViewById(R.id.portrait_invite_send_container)
        sendEdit = view.findViewById(R.id.portrait_invite_send_edit)
        emptyContainer = view.findViewById(R.id.portrait_invite_list_empty_container)
        // The send strip scrolls horizontally and lists the friends currently picked for sending.
        sendRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        sendRv?.adapter = sendListAdapter
        // Removing a chip from the send strip must also clear the matching selection in the main
        // list, otherwise the send button would still count that friend; isEmpty tells whether the
        // strip is now empty so the container can be hidden.
        sendListAdapter.setSelectedListener(object : OnSelectedListener {
            override fun onUnselected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                inviteListAdapter.unselectFriend(friend)
                if (isEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
            }
        })
        initClickListeners()
        // keyboardChangeCallback is a property set at construction, so it is already non-null here
        // even though it is declared further down; onDestroyView unregisters the same instance.
        TapRelationLiteInternal.registerKeyboardChangeCallback(keyboardChangeCallback)
        initSearch()
        initInviteList()
    }

    /**
     * Forwards resume to the empty-tips view.
     */
    override fun onResume() {
        super.onResume()
        emptyContainer?.onResume()
    }

    /**
     * Sets up paging, the selection listener that feeds the send strip, and the collectors for the
     * first page and for later pages.
     */
    private fun initInviteList() {
        inviteListRv?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        inviteListRv?.adapter = inviteListAdapter
        inviteListRv?.setActionEnable(true)
        // Load-more passes the cursor from the last emission; the page comes back through
        // appendFriendsList, not from this call.
        inviteListRv?.onLoadMore = {
            RelationLiteDataStore.fetchFriendsList(nextPage)
        }
        // The first page uses an empty cursor and the extra true flag; its result arrives on
        // initFriendsList rather than appendFriendsList.
        RelationLiteDataStore.fetchFriendsList("", true)
        inviteListAdapter.setOnSelectedChangeListener(object : OnSelectedListener {
            override fun onSelected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                sendListAdapter.addData(friend)
                sendContainer?.visible()
                // A pick made from search results ends the search: the widget is reset and the
                // full loaded list is shown again through updateFriendsList, with its empty-state
                // handling.
                if (fromSearch) {
                    searchWidget?.reset()
                    updateFriendsList(RelationLiteDataStore.friendsList)
                }
            }

            override fun onUnselected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                sendListAdapter.removeData(friend)
                if (isEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
                // Unlike onSelected, this restores the full list with setData directly, so the
                // empty-tips and visibility state are left as they were.
                if (fromSearch) {
                    searchWidget?.reset()
                    inviteListAdapter.setData(RelationLiteDataStore.friendsList)
                }
            }
        })

        // collectLatest cancels handling of an older page when a newer emission arrives first.
        lifecycleScope.launch {
            RelationLiteDataStore.appendFriendsList.collectLatest {
                // hasMore is derived from the cursor: nextPage "" gives finishLoadMore(false), any
                // other value gives true.
                inviteListRv?.finishLoadMore(it.nextPage.isNotEmpty())
                nextPage = it.nextPage
                // Only the adapter update is posted to the main thread; finishLoadMore and the
                // cursor update above run in the collector's context.
                dispatchMain {
                    inviteListAdapter.addData(it.list)
                }
            }
        }
        // The first page replaces the list through updateFriendsList, so an empty first page shows
        // the no-friends tips instead of a blank list.
        lifecycleScope.launch {
            RelationLiteDataStore.initFriendsList.collectLatest {
                inviteListRv?.finishLoadMore(it.nextPage.isNotEmpty())
                nextPage = it.nextPage
                dispatchMain {
                    updateFriendsList(it.list)
                }
            }
        }
    }

    /**
     * Used for the first page and whenever search ends; the visibility of the list and the search
     * widget follows whether the list is empty.
     */
    fun updateFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            // Tips type 1 is used for an empty friend list; onKeywordChange uses type 2 for a
            // search with no match.
            emptyContainer?.setTipsType(1)
            emptyContainer?.show()
            inviteListRv?.gone()
            // With no friends there is nothing to search, so the search widget is hidden along
            // with the list.
            searchWidget?.gone()
        } else {
            emptyContainer?.hide()
            inviteListRv?.visible()
            searchWidget?.visible()
        }
        // Data is set in both branches, so an empty list also clears any earlier rows.
        inviteListAdapter.setData(list)
    }

    /**
     * Both buttons use the debounce listener so rapid taps are collapsed; the send handler issues
     * one request per selected friend.
     */
    private fun initClickListeners() {
        view?.findViewById<View>(R.id.portrait_friends_list_close_icon)?.setDebounceClickListener {
            activity?.finish()
        }
        view?.findViewById<View>(R.id.portrait_invite_send_button)?.setDebounceClickListener {
            // With no selection nothing is sent and a toast asks the user to choose at least one
            // friend.
            if (inviteListAdapter.getSelectedList().isEmpty()) {
                showToast("请至少选择一位好友")
            } else {

                // Recipients are addressed by sdkUserId, in the order the adapter returns its
                // selection.
                val userIds = inviteListAdapter.getSelectedList().map { it.user.sdkUserId }

                // One click event is tracked per tap, with all recipient ids joined by commas,
                // e.g. "a,b,c", and the current input text.
                InvitePlaySendBtnClickEvent.Builder()
                    .action("click")
                    .page(trackPage)
                    .objectType("invite_play_send_btn")
                    .putExtras("invite_friends_list", userIds.joinToString(","))
                    .putExtras("invite_text", sendEdit?.text.toString())
                    .putExtras("block", trackPage)
                    .build().submit()

                // One id is shared by every request from this tap, so the failure events for all
                // recipients of one send carry the same send_message_id.
                val sendMessageId = UUID.randomUUID().toString()

                // A non-empty teamId selects the team-invite payload; otherwise the else branch
                // builds a game-invite payload with the same request shape.
                if (teamId.isNotEmpty()) {

                    userIds.forEach {

                        // serialized invite payload, falls back to a fixed text when encoding fails
                        val message = try {
                            TapJson.json.encodeToString(
                                MessageSharingReq(
                                    params = MessageParams(
                                        action = "team_invite",
                                        gameId = TapRelationLiteInternal.getTapAppId(),
                                        extra = Extra(teamId)
                                    )
                                )
                            )
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        } ?: "json convert error"

                        // Each friend gets a separate request and callback; the lambda's it stays
                        // that friend's user id inside the callbacks and is tracked as
                        // invite_sdk_user_id.
                        RelationLiteRepository.sendSharingMessage(
                            MessageShareRequest(
                                receiveObjectId = it,
                                receiveObjectType = "user",
                                content = sendEdit?.text.toString(),
                                message = message,
                                sendMessageId = sendMessageId
                            ),
                            object : TapTapCallback<SendSharingMessageResult> {
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    // A success event is submitted for every message item in the
                                    // result, each with its own message_id and a message type from
                                    // getTrackMessageType.
                                    result.list.forEach { messageItem ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(trackPage)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", it)
                                            .putExtras(
                                                "invite_text",
                                                sendEdit?.text.toString()
                                            )
                                            .putExtras(
                                                "block",
                                                trackPage
                                            )
                                            .putExtras(
                                                "message_type",
                                                messageItem.getTrackMessageType()
                                            )
                                            .putExtras("message_id", messageItem.messageId)
                                            .putExtras(
                                                "game_id",
                                                TapRelationLiteInternal.getTapAppId()
                                            )
                                            .build().submit()
                                    }

                                    // Each recipient's success shows a toast and schedules
                                    // finishing the activity 500 ms later, so the toast appears
                                    // before the screen closes.
                                    showToast("邀请成功")
                                    // view is read when the callback runs; if it is null by then,
                                    // no finish is scheduled.
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                // The toast text comes from getErrorMessage, given a default
                                // failure text; the screen stays open so the user can send again.
                                override fun onFail(exception: TapTapException) {
                                    showToast(exception.getErrorMessage("邀请失败"))
                                    // message_type is derived from the input box: empty text gives
                                    // "message_invite_join_game_team", any typed text gives
                                    // "message_words"; failed_reason is "" when the exception has
                                    // no message.
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", it)
                                        .putExtras(
                                            "invite_text",
                                            sendEdit?.text.toString()
                                        )
                                        .putExtras(
                                            "block",
                                            trackPage
                                        )
                                        .putExtras(
                                            "message_type",
                                            if (sendEdit?.text.isNullOrEmpty()) "message_invite_join_game_team" else "message_words"
                                        )
                                        .putExtras(
                                            "send_message_id",
                                            sendMessageId
                                        )
                                        .build().submit()
                                }
                            }
                        )
                    }
                } else {
                    // Same per-friend flow as the team branch, but the payload action is
                    // "game_invite" and Extra carries the empty teamId.
                    userIds.forEach {
                        // serialized invite payload, falls back to a fixed text when encoding fails
                        val message = try {
                            TapJson.json.encodeToString(
                                MessageSharingReq(
                                    params = MessageParams(
                                        action = "game_invite",
                                        gameId = TapRelationLiteInternal.getTapAppId(),
                                        extra = Extra(teamId)
                                    )
                                )
                            )
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        } ?: "json convert error"

                        RelationLiteRepository.sendSharingMessage(
                            MessageShareRequest(
                                receiveObjectId = it,
                                receiveObjectType = "user",
                                content = sendEdit?.text.toString(),
                                message = message,
                                sendMessageId = sendMessageId
                            ),
                            object : TapTapCallback<SendSharingMessageResult> {
                                // Here the toast comes before the success events are tracked;
                                // otherwise the result is handled like the team branch.
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    showToast("邀请成功")

                                    result.list.forEach { messageItem ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(trackPage)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", it)
                                            .putExtras(
                                                "invite_text",
                                                sendEdit?.text.toString()
                                            )
                                            .putExtras("block", trackPage)
                                            .putExtras(
                                                "message_type",
                                                messageItem.getTrackMessageType()
                                            )
                                            .putExtras(
                                                "game_id",
                                                TapRelationLiteInternal.getTapAppId()
                                            )
                                            .putExtras("message_id", messageItem.messageId)
                                            .build().submit()
                                    }

                                    // Closes the screen 500 ms after a success, through the view's
                                    // postDelayed.
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                // Failure leaves the screen open and tracks which friend's request
                                // failed.
                                override fun onFail(exception: TapTapException) {
                                    showToast(exception.getErrorMessage("邀请失败"))

                                    // With no text typed the message type is
                                    // "message_invite_game_online", otherwise "message_words", by
                                    // the same rule as the team branch.
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", it)
                                        .putExtras(
                                            "invite_text",
                                            sendEdit?.text.toString()
                                        )
                                        .putExtras(
                                            "block",
                                            trackPage
                                        )
                                        .putExtras(
                                            "message_type",
                                            if (sendEdit?.text.isNullOrEmpty()) "message_invite_game_online" else "message_words"
                                        )
                                        .putExtras(
                                            "send_message_id",
                                            sendMessageId
                                        )
                                        .build().submit()
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Tracks the end of a search input when the keyboard hides; held as a field so the same
     * instance can be unregistered in onDestroyView.
     */
    private val keyboardChangeCallback = object : KeyboardChangeCallback {
        override fun onKeyboardHidden() {
            // Only hides that happen while searching count; search_result_cnt is the adapter's
            // current item count, so a keyword matching 3 friends reports "3".
            if (searchWidget?.isSearching == true) {

                SearchInputEndEvent.Builder()
                    .action("searchInputEnd")
                    .page(trackPage)
                    .objectType("search_user")
                    .putExtras("search_keyword", searchKeyword)
                    .putExtras(
                        "search_result_cnt",
                        inviteListAdapter.itemCount.toString()
                    ).build().submit()
            }
        }
    }

    /**
     * Search works only on friends already loaded into RelationLiteDataStore.friendsList; no
     * request is made, so friends on pages not yet loaded never match.
     */
    private fun initSearch() {
        searchWidget?.setEnableCancel(true)
        searchWidget?.setActionCallback(object : SearchActionCallback {
            // Starting a search blanks the list, so rows appear only once a keyword is typed.
            override fun onStartSearching() {
                SearchInputClickEvent.Builder()
                    .action("click")
                    .page(trackPage)
                    .objectType("search_user_input")
                    .build().submit()
                // 切换到搜索状态后清空之前的好友列表
                inviteListAdapter.setData(emptyList())
            }

            override fun onKeywordChange(keyword: String) {
                searchKeyword = keyword
                // An emptied keyword shows a blank but visible list rather than the full friend
                // list; the full list returns only through cancel or a selection.
                if (keyword.isEmpty()) {
                    inviteListAdapter.setData(emptyList())
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                    return
                }
                emptyContainer?.hide()
                // The list's actions stay off for the whole keyword search and are turned back on
                // only in onCancelSearch.
                inviteListRv?.setActionEnable(false)
                // Matches are case-insensitive substrings of name or alias; keyword "ab" matches a
                // name "Abby" or an alias "Crab".
                val searchList =
                    RelationLiteDataStore.friendsList.filter {
                        it.user.name.contains(
                            keyword,
                            true
                        ) || it.user.alias.contains(keyword, true)
                    }
                // No match hides the list and shows tips type 2, which differs from the no-friends
                // type 1.
                if (searchList.isEmpty()) {
                    inviteListRv?.gone()
                    emptyContainer?.setTipsType(2)
                    emptyContainer?.show()
                } else {
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                }
                // The keyword goes to the adapter together with the filtered rows.
                inviteListAdapter.setSearchResult(searchList, keyword)
            }

            // Cancelling re-enables list actions, closes the keyboard for the search field and
            // restores the full list with its empty-state handling.
            override fun onCancelSearch(edit: EditText) {
                inviteListRv?.setActionEnable(true)
                imeService.hideSoftInputFromWindow(edit.windowToken, 0)
                updateFriendsList(RelationLiteDataStore.friendsList)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the shared data store when the view goes; the next onViewCreated issues a new
        // first-page fetch with an empty cursor.
        RelationLiteDataStore.clear()
        // The list's collectors end with the view; onViewCreated starts them again.
        lifecycleScope.coroutineContext.cancelChildren()
        // Pairs with the registration in onViewCreated, so keyboard changes no longer reach this
        // fragment once its views are gone.
        TapRelationLiteInternal.unregisterKeyboardChangeCallback(keyboardChangeCallback)
    }
}
