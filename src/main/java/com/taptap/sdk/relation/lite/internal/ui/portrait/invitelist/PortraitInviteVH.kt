/*
 * Holds one invite row's views, each looked up once when the holder is made so that binding does
 * not search the layout again. gameStatusContainer wraps the status text and both icons, so hiding
 * it hides them together.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

internal class PortraitInviteVH(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.portrait_invite_list_avatar)
    val name: TextView = view.findViewById(R.id.portrait_invite_list_name)
    val gamingIcon: ImageView = view.findViewById(R.id.portrait_invite_list_game_icon)
    val onlineIcon: ImageView = view.findViewById(R.id.portrait_invite_list_online_icon)
    val gameStatusText: TextView = view.findViewById(R.id.portrait_invite_list_game_status_text)
    val inviteSelect: ImageView = view.findViewById(R.id.portrait_invite_list_check)
    val gameStatusContainer: ViewGroup =
        view.findViewById(R.id.portrait_invite_list_game_status_container)
}
