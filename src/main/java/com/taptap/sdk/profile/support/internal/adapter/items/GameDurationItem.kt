/*
 * Binds the game duration row of the user profile list: a fixed label plus the preformatted
 * gameTime string, in the same two gray shades as the achievement row. Holders of any other class
 * are ignored, and the null-safe lookups skip any view missing from the layout.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.GameDurationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

internal data class GameDurationItem(
    private val gameTime: String,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType() = 2

    override fun bind(holder: CustomViewHolder) {
        if (holder !is GameDurationViewHolder) return

        val labelText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_label)
        val valueText = holder.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_value)

        labelText?.text = "游戏时长"
        valueText?.text = gameTime

        labelText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        valueText?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
    }
}
