/*
 * Drives the follow button row of a user card and its analytics. onExposure reports a view event
 * whose context depends on whether the user is already followed. bind styles the button and wires
 * its click to match the profile state: close the card, confirm an unfollow, or follow. Following
 * goes straight to the view model, while unfollowing first opens a confirmation dialog whose
 * delegate carries the call to the view model's unfollow. Every tracked event is tagged with the
 * user_card page and the profile's sdkUserId.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.utils.dp
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.FollowButtonViewHolder
import com.taptap.sdk.profile.support.internal.ui.UnfollowDelegate
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

internal data class FollowButtonItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType() = 5

    override fun onExposure() {
        // When the user is already followed, no follow button is offered, so the event reports
        // has_follow_btn 0 with the not_follow_btn object. Every other state, self and deleted
        // profiles included, reports 1 with follow_btn.
        if (state.isFollowing) {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("not_follow_btn")
                .build().submit()
        } else {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn", "1")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("follow_btn")
                .build().submit()
        }
    }

    override fun bind(holder: CustomViewHolder) {
        if (holder !is FollowButtonViewHolder) return
        val followButton = holder.itemView.findViewById<TextView>(R.id.item_user_profile_follow_btn)

        // Branch order matters. A deleted, deactivated or own profile wins over any follow state.
        // Mutual following must be tested before plain isFollowing, which is also true in that
        // case. Each branch sets background, text color and text, so a reused button carries
        // nothing over from its previous state.
        when {
            state.isDeleted || state.isDeactivated || state.isSelf -> {
                followButton?.apply {
                    setBackgroundResource(R.drawable.bg_followed_button)
                    setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                    text = "关闭"
                    setDebounceClickListener {
                        fragment.hide()
                    }
                }
            }

            state.isFollowing && state.followedBy -> {
                followButton?.apply {
                    setBackgroundResource(R.drawable.bg_followed_button)
                    setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                    text = "互相关注"
                    setDebounceClickListener {
                        unfollow()
                    }
                }
            }

            state.isFollowing -> {
                followButton?.apply {
                    setBackgroundResource(R.drawable.bg_followed_button)
                    setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                    text = "已关注"
                    setDebounceClickListener {
                        unfollow()
                    }
                }
            }

            else -> {
                followButton?.apply {
                    setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white))
                    setBackgroundResource(R.drawable.bg_unfollowed_button)
                    text = "关注"
                }
                // The click is tracked before the follow request is sent, so the event is logged
                // whether or not the request later succeeds.
                followButton?.setDebounceClickListener {
                    DefaultTrackEvent.Builder("click")
                        .page("user_card")
                        .putCtx("has_follow_btn", "1")
                        .putCtx("card_sdk_user_id", state.sdkUserId)
                        .objectType("follow_btn")
                        .build().submit()
                    viewModel.follow(state.sdkUserId)
                }
            }
        }
    }

    private fun unfollow() {
        // The view model's unfollow runs only through the lambda given to UnfollowDelegate. The
        // extras pass the user id and page to the dialog, and the width is 300 dp converted to
        // pixels.
        CommonDialogFragment.Builder(fragment.fragmentManager)
            .setDelegate(
                UnfollowDelegate({
                    viewModel.unfollow(state.sdkUserId)
                })
            )
            .putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(300.dp.toInt())
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build()
            .show()
        // This click event is submitted right after show(), before the user has confirmed or
        // cancelled the dialog.
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }
}
