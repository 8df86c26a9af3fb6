/*
 * RecyclerView adapter for friends who can be picked for an invite, with at most nine picks.
 * setData and setSearchData replace the shown list, and setSearchData also stores the keyword that
 * decides which name a row shows. addData appends a page. Picks live in selectedFriendList, apart
 * from the shown list, so they outlive list replacement. Row clicks toggle a pick and notify the
 * OnSelectedListener, and unselectFriend lets outside code drop a pick and refresh its row.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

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

internal class LandscapeInviteListAdapter : RecyclerView.Adapter<LandscapeInviteVH>() {
    private val inviteFriendList = ArrayList<FriendsListItem>()
    /**
     * Lookups use contains, remove and indexOf, so they rely on FriendsListItem equality.
     * getSelectedList returns this same list object.
     */
    private val selectedFriendList = ArrayList<FriendsListItem>()

    private var selectedListener: OnSelectedListener? = null
    private var searchKeyword = ""

    fun setData(list: List<FriendsListItem>) {
        // With an empty keyword, rows fall back to getName for their displayed text.
        searchKeyword = ""
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Appends a page; the search keyword is kept.
     */
    fun addData(list: List<FriendsListItem>) {
        // itemCount is still the old size here, so the new rows begin at start. For example, 20
        // rows plus a page of 10 inserts positions 20 to 29.
        val start = itemCount
        inviteFriendList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setSearchData(list: List<FriendsListItem>, keyword: String) {
        searchKeyword = keyword
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedList(): List<FriendsListItem> {
        return selectedFriendList
    }

    fun setOnSelectedChangeListener(listener: OnSelectedListener) {
        selectedListener = listener
    }

    fun unselectFriend(friend: FriendsListItem) {
        selectedFriendList.remove(friend)
        // indexOf gives -1 when the friend is not in the currently shown list, for example after a
        // search replaced it.
        notifyItemChanged(inviteFriendList.indexOf(friend), Unit)
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): LandscapeInviteVH {
        val view = LayoutInflater.from(container.context).inflate(
            R.layout.relation_lite_item_landscape_invite_list,
            container,
            false
        )
        return LandscapeInviteVH(view)
    }

    override fun getItemCount(): Int {
        return inviteFriendList.size
    }

    override fun onBindViewHolder(holder: LandscapeInviteVH, position: Int) {
        val item: FriendsListItem = inviteFriendList[position]

        Picasso.with(holder.itemView.context).load(item.user.avatar)
            .transform(CircleTransform()).into(holder.avatar)

        // With a keyword, the row shows the alias if it contains the keyword (ignoring case),
        // otherwise the name if that matches, so the visible text matches the search. With no
        // keyword or no match, getName decides.
        holder.name.text =
            if (searchKeyword.isNotEmpty() && item.user.alias.contains(searchKeyword, true)) {
                item.user.alias
            } else if (searchKeyword.isNotEmpty() && item.user.name.contains(
                    searchKeyword, true
                )
            ) {
                item.user.name
            } else {
                item.getName()
            }
        // The checkmark is restored from selectedFriendList because recycled holders still carry
        // the previous row's state.
        holder.inviteSelect.isSelected = selectedFriendList.contains(item)
        holder.inviteSelect.invalidate()

        // Label type 1 shows the gaming icon and type 2 the online icon, both with the label text.
        // Any other type hides the status container.
        when (item.activityStatus.label.type) {
            1 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = item.activityStatus.label.text
                holder.gamingIcon.visible()
                holder.onlineIcon.gone()
            }

            2 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = item.activityStatus.label.text
                holder.gamingIcon.gone()
                holder.onlineIcon.visible()
            }

            else -> {
                holder.gameStatusContainer.gone()
            }
        }
        // The listener captures this bind's item and holder, and the next bind replaces it.
        holder.itemView.setDebounceClickListener {
            // at most 9 friends can be selected
            if (selectedFriendList.size >= 9 && !holder.inviteSelect.isSelected) {
                showToast("最多选择9位好友")
                return@setDebounceClickListener
            }
            // This toggles from the view's current state, which onBindViewHolder synced with
            // selectedFriendList.
            holder.inviteSelect.isSelected = !holder.inviteSelect.isSelected
            holder.inviteSelect.invalidate()
            if (holder.inviteSelect.isSelected) {
                selectedFriendList.add(item)
                // fromSearch reports whether the shown list came from setSearchData with a
                // non-empty keyword.
                selectedListener?.onSelected(item, fromSearch = searchKeyword.isNotEmpty())
            } else {
                selectedFriendList.remove(item)
                // The second argument is computed after the removal, so it is true exactly when
                // this was the last pick.
                selectedListener?.onUnselected(
                    item,
                    selectedFriendList.isEmpty(),
                    searchKeyword.isNotEmpty()
                )
            }
        }
    }
}
