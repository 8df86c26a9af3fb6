/*
 * Shows one leaderboard row in the user profile list, putting the leaderboard name and rank text
 * into two TextViews. The name is drawn in a common gray, while the rank ends up in the rankColor
 * passed in. Binding does nothing unless the holder is a LeaderboardViewHolder.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.LeaderboardViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

data class LeaderboardItem(
    private val leaderboardName: String,
    private val rank: String,
    private val rankColor: Int,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    /**
     * The constant 4 is this row's view type, used to pair the item with a holder.
     */
    override fun getViewType(): Int {
        return 4
    }

    override fun bind(holder: CustomViewHolder) {
        // A holder of any other type is skipped silently, leaving its views unchanged.
        if (holder !is LeaderboardViewHolder) {
            return
        }
        val nameText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_leaderboard_rank_name)
        val rankText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_leaderboard_rank_value)
        // The finds use safe calls, so a layout without these ids leaves the row blank instead of
        // throwing.
        nameText?.text = leaderboardName
        rankText?.text = rank
        nameText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        rankText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
        rankText?.setTextColor(rankColor)
    }
}
