/*
 * Shows UserProfileItem rows in a RecyclerView. Each item names its view type, which picks the
 * layout and holder, and binds itself to that holder. Exposure is a flag that the page sets and
 * clears; while it is set, every new list is reported at once.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem

/**
 * The rows of the user card, one holder kind per item view type. While the page is exposed, each
 * new set of rows is exposed too.
 */
internal class UserProfileAdapter : RecyclerView.Adapter<CustomViewHolder>() {

    private var items: List<UserProfileItem> = emptyList()
    private var exposed = false

    fun setData(list: MutableList<UserProfileItem>) {
        items = list
        notifyDataSetChanged()
        // Runs after the notify, so rows of a list set while exposed are reported without waiting
        // for another exposure call.
        if (exposed) items.forEach { it.onExposure() }
    }

    fun exposure() {
        exposed = true
        items.forEach { it.onExposure() }
    }

    fun resetExposure() {
        exposed = false
    }

    override fun getItemViewType(position: Int): Int = items[position].getViewType()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        fun inflate(layout: Int): View = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Types 1 to 5 map to the holders below, and any other type gets the relation row, so an
        // item's view type must match the holder its bind expects.
        return when (viewType) {
            1 -> HeaderViewHolder(inflate(R.layout.support_item_user_profile_header))
            2 -> GameDurationViewHolder(inflate(R.layout.support_item_user_profile_game_duration))
            3 -> AchievementViewHolder(inflate(R.layout.support_item_user_profile_achievement))
            4 -> LeaderboardViewHolder(inflate(R.layout.support_item_user_profile_leaderboard))
            5 -> FollowButtonViewHolder(inflate(R.layout.support_item_user_profile_follow))
            else -> RelationViewHolder(inflate(R.layout.support_item_user_profile_relation))
        }
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        items[position].bind(holder)
    }
}
