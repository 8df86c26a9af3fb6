/*
 * Binds the header row of the user profile list: the display name, a rounded background image and
 * a circular avatar, both images loaded with Picasso. The background goes through a custom Target,
 * so that once the bitmap arrives a gradient overlay tinted by the state's average color can be
 * drawn over it. Placeholder and error drawables from Picasso are passed straight to the
 * background view.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.taptap.sdk.common.utils.ColorUtils
import com.taptap.sdk.common.utils.addGradientOverlay
import com.taptap.sdk.components.support.widgets.RoundedImageView
import com.taptap.sdk.kit.internal.extensions.applyCircleOutline
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.HeaderViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState

internal data class HeaderItem(
    internal val state: UserProfileState, private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType() = 1

    override fun bind(holder: CustomViewHolder) {
        if (holder !is HeaderViewHolder) return
        val view = holder.itemView

        val usernameView = view.findViewById<TextView>(R.id.item_user_profile_header_username)
        val background = view.findViewById<RoundedImageView>(R.id.item_user_profile_header_background)
        val avatar = view.findViewById<ImageView>(R.id.item_user_profile_header_avatar_iv)

        usernameView?.text = getUsernameText(state)

        background.setCornerType(2)
        // Picasso holds the target only weakly, so the view's tag keeps it.
        Picasso.with(view.context)
            .load(state.backgroundUrl)
            .placeholder(R.drawable.ic_placeholder_user_profile_header)
            .into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    background.setImageBitmap(bitmap)
                    background.post {
                        // The overlay is applied in a posted runnable rather than inside the
                        // callback. An empty backgroundAveColor skips it, and a leading 0x is
                        // stripped before parsing, so 0xFF336699 is parsed as FF336699.
                        if (state.backgroundAveColor.isNotEmpty()) {
                            try {
                                background.addGradientOverlay(ColorUtils.parseColor(state.backgroundAveColor.removePrefix("0x")))
                            } catch (e: Exception) {
                                // A color that fails to parse only loses the overlay; the loaded
                                // bitmap stays shown.
                                Log.e(
                                    "UserProfileItem", "添加渐变蒙层失败: ${e.message}"
                                )
                            }
                        }
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    background.setImageDrawable(errorDrawable)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    background.setImageDrawable(placeHolderDrawable)
                }
            }.also { background.tag = it })

        // The outline is set before the load starts, independent of when the avatar image arrives.
        avatar.applyCircleOutline()
        Picasso.with(view.context).load(state.avatarUrl).into(avatar)
    }

    private fun getUsernameText(state: UserProfileState): String {
        // Deleted and deactivated accounts show a fixed notice in place of the nickname, which
        // matches the close-only button FollowButtonItem shows for them.
        return if (state.isDeleted || state.isDeactivated) {
            "该账号已注销"
        } else {
            state.nickname
        }
    }
}
