/*
 * Holds the views of one invite row, looked up by id once when the holder is created so each bind
 * reuses them. The selected state of inviteSelect marks a pick, and gameStatusContainer is hidden
 * as a whole when a row has no known status label.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

internal class LandscapeInviteVH(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.landscape_invite_list_avatar)
    val gamingIcon: ImageView = view.findViewById(R.id.landscape_invite_list_game_icon)
    val onlineIcon: ImageView = view.findViewById(R.id.landscape_invite_list_online_icon)
    val name: TextView = view.findViewById(R.id.landscape_invite_list_name)
    val gameStatusText: TextView = view.findViewById(R.id.landscape_invite_list_game_status_text)
    val inviteSelect: ImageView = view.findViewById(R.id.landscape_invite_list_check)
    val gameStatusContainer: ViewGroup =
        view.findViewById(R.id.landscape_invite_list_game_status_container)
}
