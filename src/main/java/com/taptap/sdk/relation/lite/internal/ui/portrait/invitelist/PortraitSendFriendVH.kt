/*
 * Holds one portrait send-list row; its avatar ImageView is looked up once at creation and reused
 * each time the row is bound.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.view.View
import android.widget.ImageView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

internal class PortraitSendFriendVH(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.portrait_send_list_avatar)
}
