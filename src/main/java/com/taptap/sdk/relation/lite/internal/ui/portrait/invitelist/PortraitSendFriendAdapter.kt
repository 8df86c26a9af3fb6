/*
 * Keeps an in-memory list of friends picked to receive an invite and shows each one as a circular
 * avatar in a RecyclerView. Callers grow or shrink the list with addData and removeData, and each
 * call redraws the whole list. Tapping an avatar removes that friend and tells the registered
 * OnSelectedListener whether the list is now empty.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

internal class PortraitSendFriendAdapter : RecyclerView.Adapter<PortraitSendFriendVH>() {
    /**
     * Backing list in display order. Duplicates are allowed, and remove drops only the first equal
     * entry.
     */
    private val sendList: ArrayList<FriendsListItem> = arrayListOf()
    private var unselectedListener: OnSelectedListener? = null

    fun addData(friend: FriendsListItem) {
        sendList.add(friend)
        notifyDataSetChanged()
    }

    fun removeData(friend: FriendsListItem) {
        sendList.remove(friend)
        notifyDataSetChanged()
    }

    fun setSelectedListener(listener: OnSelectedListener) {
        unselectedListener = listener
    }

    override fun onCreateViewHolder(
        container: ViewGroup, viewType: Int

    ): PortraitSendFriendVH {
        // Inflates with attachToRoot false, because RecyclerView attaches item views itself.
        return PortraitSendFriendVH(
            LayoutInflater.from(container.context).inflate(
                R.layout.relation_lite_item_portrait_send_list, container, false
            )
        )
    }


    override fun getItemCount(): Int {
        return sendList.size
    }

    override fun onBindViewHolder(holder: PortraitSendFriendVH, position: Int) {
        val friend = sendList[position]
        Picasso.with(holder.itemView.context)
            .load(friend.user.avatar)
            .transform(CircleTransform())
            .into(holder.avatar)
        // The handler removes the bound friend object rather than the entry at position, so a
        // shifted position cannot pick the wrong item. The listener sees the list after removal:
        // removing the only friend passes isEmpty as true.
        holder.itemView.setDebounceClickListener {
            sendList.remove(friend)
            unselectedListener?.onUnselected(friend, sendList.isEmpty())
            notifyDataSetChanged()
        }
    }


}
