/*
 * Lists invitable friends with a checkmark each and tracks which ones are picked, with a limit of
 * nine. setData and setSearchResult replace the list, and addData appends the next page. The
 * selection is kept apart from the shown list, so picks survive a search or a new page and are
 * restored onto recycled rows. A tap toggles the row and notifies the OnSelectedListener, while
 * unselectFriend clears a pick from outside without notifying.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.getName
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

internal class PortraitInviteListAdapter : RecyclerView.Adapter<PortraitInviteVH>() {
    private val inviteFriendList = ArrayList<FriendsListItem>()
    /**
     * Picked friends, matched by equals; it is not cleared when the shown list is replaced.
     */
    private val selectedFriendList = ArrayList<FriendsListItem>()
    private var selectedListener: OnSelectedListener? = null
    /**
     * A non-empty keyword marks the list as search results, which changes the name shown and the
     * fromSearch flag.
     */
    private var searchKeyword: String = ""

    fun setData(list: List<FriendsListItem>) {
        searchKeyword = ""
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<FriendsListItem>) {
        // The start is taken before adding, e.g. 20 rows plus a page of 10 inserts positions 20 to
        // 29.
        val start = itemCount
        inviteFriendList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun getSelectedList(): List<FriendsListItem> {
        // The adapter's own list is returned, not a copy, so the caller sees later changes.
        return selectedFriendList
    }

    fun setSearchResult(list: List<FriendsListItem>, keyword: String) {
        searchKeyword = keyword
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnSelectedChangeListener(listener: OnSelectedListener) {
        selectedListener = listener
    }

    /**
     * The listener is not called here; every row is rebound so the removed friend's checkmark
     * clears wherever it is shown.
     */
    fun unselectFriend(friend: FriendsListItem) {
        selectedFriendList.remove(friend)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): PortraitInviteVH {
        val itemView =
            LayoutInflater.from(container.context).inflate(
                R.layout.relation_lite_item_portrait_invite_list,
                container,
                false
            )
        return PortraitInviteVH(itemView)
    }

    override fun getItemCount(): Int {
        return inviteFriendList.size
    }

    override fun onBindViewHolder(holder: PortraitInviteVH, position: Int) {
        val friend = inviteFriendList[position]
        Picasso.with(
            holder.itemView.context
        ).load(friend.user.avatar).transform(CircleTransform()).into(holder.avatar)
        // The field that matched the search is shown, ignoring case, with alias checked first:
        // keyword "ab" with alias "Abby" shows "Abby". With no keyword or no match, getName is
        // used.
        holder.name.text =
            if (searchKeyword.isNotEmpty() && friend.user.alias.contains(searchKeyword, true)) {
                friend.user.alias
            } else if (searchKeyword.isNotEmpty() && friend.user.name.contains(searchKeyword, true)) {
                friend.user.name
            } else {
                friend.getName()
            }
        // Holders are recycled, so the checkmark is always reset from the selection list rather
        // than left from an earlier friend.
        holder.inviteSelect.isSelected = selectedFriendList.contains(friend)
        holder.inviteSelect.invalidate()
        // Type 1 shows the gaming icon and type 2 the online icon, each with the label text; any
        // other type hides the whole status container.
        when (friend.activityStatus.label.type) {
            1 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = friend.activityStatus.label.text
                holder.gamingIcon.visible()
                holder.onlineIcon.gone()
            }

            2 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = friend.activityStatus.label.text
                holder.gamingIcon.gone()
                holder.onlineIcon.visible()
            }

            else -> {
                holder.gameStatusContainer.gone()
            }
        }

        holder.itemView.setDebounceClickListener {
            // At nine picks a new pick is refused with a toast, but picked rows can still be
            // unticked.
            if (selectedFriendList.size >= 9 && !holder.inviteSelect.isSelected) {
                showToast("最多选择9位好友")
                return@setDebounceClickListener
            }
            holder.inviteSelect.isSelected = !holder.inviteSelect.isSelected
            holder.inviteSelect.invalidate()
            if (holder.inviteSelect.isSelected) {
                selectedFriendList.add(friend)
                // isEmpty is left false on a pick, since the selection has at least one entry.
                selectedListener?.onSelected(friend, fromSearch = searchKeyword.isNotEmpty())
            } else {
                selectedFriendList.remove(friend)
                selectedListener?.onUnselected(
                    friend,
                    selectedFriendList.isEmpty(),
                    searchKeyword.isNotEmpty()
                )
            }
        }
    }

}
