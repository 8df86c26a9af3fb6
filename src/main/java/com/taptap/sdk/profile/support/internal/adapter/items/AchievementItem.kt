/*
 * Binds one achievement row of the user profile list: it fills a fixed label, the achievement text
 * passed in and an icon, then colors the label and value in two gray shades. bind does nothing
 * unless it is handed an AchievementViewHolder. Each view lookup is null-safe, so a layout lacking
 * any of the three ids leaves that part unset rather than failing.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.AchievementViewHolder
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

internal data class AchievementItem(
    private val hasPlatinum: Boolean,
    private val achievementText: String,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType() = 3

    override fun bind(holder: CustomViewHolder) {
        if (holder !is AchievementViewHolder) return

        val labelText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_label_text)
        val valueText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_value_text)
        val achievementIcon = holder.itemView.findViewById<ImageView>(R.id.item_user_profile_achievement_icon)

        labelText?.text = "游戏成就"
        valueText?.text = achievementText
        // hasPlatinum picks the platinum drawable from this support module's resources; otherwise
        // the plain icon comes from the base profile module's resources.
        achievementIcon?.setImageResource(
            if (hasPlatinum) R.drawable.ic_achievement_platinum
            else com.taptap.sdk.profile.R.drawable.ic_achievement
        )

        labelText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        valueText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
    }
}
