/*
 * Shows the friends already picked for sending as a row of round avatars, where tapping an avatar
 * takes that friend back out. addData and removeData change the list from outside and redraw every
 * row, while a tap removes the friend itself and reports it through the OnSelectedListener. That
 * listener is the only way the caller hears about removals made by tapping here.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

internal class LandscapeSendFriendAdapter : RecyclerView.Adapter<LandscapeSendFriendVH>() {
    /**
     * Friends in display order; remove matches by equals, so only the first equal entry goes.
     */
    private val sendList = ArrayList<FriendsListItem>()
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

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): LandscapeSendFriendVH {
        val itemView =
            LayoutInflater.from(container.context).inflate(
                R.layout.relation_lite_item_landscape_send_list,
                container,
                false
            )
        return LandscapeSendFriendVH(itemView)
    }

    override fun getItemCount(): Int {
        return sendList.size
    }

    override fun onBindViewHolder(holder: LandscapeSendFriendVH, position: Int) {
        val friend = sendList[position]
        Picasso.with(holder.itemView.context).load(friend.user.avatar).transform(CircleTransform()).into(holder.avatar)
        // The lambda captures this friend, not the position, so a tap always removes the friend
        // that was bound here.
        holder.itemView.setDebounceClickListener {
            sendList.remove(friend)
            // isEmpty is worked out after the removal, so taking away the last avatar reports
            // true; fromSearch is left at its default of false.
            unselectedListener?.onUnselected(friend, sendList.isEmpty())
            // bindingAdapterPosition is read at tap time because the position given to
            // onBindViewHolder goes stale once earlier rows are removed without a rebind.
            notifyItemRemoved(holder.bindingAdapterPosition)
        }
    }

}
