/*
 * Fills the relation action row of a user card with invite, chat and unfollow buttons. It also
 * sends view and click tracking events tagged with the card's sdkUserId. Each click goes to
 * SimpleUserProfileViewModel. Invite also hides the fragment, and chat sends its event before
 * calling the model. Unfollow first opens a dialog whose UnfollowDelegate is given the model's
 * unfollow call. When the TapRelationLite module check passes, the chat container is hidden and no
 * message_btn view event is sent.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.ViewGroup
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.utils.dp
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.RelationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UnfollowDelegate
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

data class RelationItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType(): Int {
        return 6
    }

    /**
     * Each exposure sends one event per visible button, with has_follow_btn always "0".
     */
    override fun onExposure() {
        // Mirrors bind: the message button only counts as seen when checkModule reports
        // TapRelationLite absent, because bind hides the chat container otherwise.
        if (!TapSdkChecker.checkModule("TapRelationLite")) {
            DefaultTrackEvent.Builder("view")
                .page("user_card")
                .putCtx("has_follow_btn","0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("message_btn")
                .build().submit()
        }
        // The invite and unfollow view events are sent on every exposure, whatever the module
        // check says.
        DefaultTrackEvent.Builder("view")
            .page("user_card")
            .putCtx("has_follow_btn","0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()

        DefaultTrackEvent.Builder("view")
            .page("user_card")
            .putCtx("has_follow_btn","0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    override fun bind(holder: CustomViewHolder) {
        if (holder !is RelationViewHolder) {
            return
        }
        val inviteContainer =
            holder.itemView.findViewById<ViewGroup>(R.id.profile_invite_container)
        val chatContainer = holder.itemView.findViewById<ViewGroup>(R.id.profile_chat_container)
        val unfollowContainer =
            holder.itemView.findViewById<ViewGroup>(R.id.profile_unfollow_container)
        // The chat listener below is still attached when the container is gone; it just cannot be
        // tapped.
        if (TapSdkChecker.checkModule("TapRelationLite")) {
            chatContainer.gone()
        }
        // Debounced click. It asks the model to invite this user, hides the fragment, then records
        // the invite click.
        inviteContainer.setDebounceClickListener {
            viewModel.inviteGame(state.sdkUserId)
            fragment.hide()

            DefaultTrackEvent.Builder("click")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("invite_game_online_btn")
                .build().submit()
        }
        // Here the click event is submitted before chatFriend, the reverse of the invite order.
        chatContainer.setDebounceClickListener {
            DefaultTrackEvent.Builder("click")
                .page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("message_btn")
                .build().submit()
            viewModel.chatFriend(state.sdkUserId)
        }
        // The tap opens a dialog rather than unfollowing directly.
        unfollowContainer.setDebounceClickListener {
            unfollow()
        }
    }

    /**
     * The dialog is 300 dp wide, converted through dp, and its height wraps its content.
     */
    private fun unfollow() {
        CommonDialogFragment.Builder(fragment.fragmentManager)
            .setDelegate(UnfollowDelegate({
                viewModel.unfollow(state.sdkUserId)
            }))
            .putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(300.dp.toInt())
            .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .build()
            .show()
        // The not_follow_btn click is recorded right after show() is called, independent of the
        // delegate's callback.
        DefaultTrackEvent.Builder("click")
            .page("user_card")
            .putCtx("has_follow_btn","0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }
}
