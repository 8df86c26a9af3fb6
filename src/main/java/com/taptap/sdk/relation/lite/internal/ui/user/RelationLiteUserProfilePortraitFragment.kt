/*
 * Shows a user card for a profile fetched by open ID and union ID: avatar, name, play-time tips,
 * an achievement count, and either a follow button or an invite/unfollow action row. newInstance
 * stores the IDs in the fragment arguments and onCreate reads them back. onViewCreated binds the
 * views, requests the profile and starts collecting follow/unfollow results. Once the profile
 * arrives, handleUserProfile draws it, wires the click handlers and seeds the cached friendship
 * flags. updateFollowingState turns those flags into one of three button layouts and is called
 * from the profile load, both result flows and later resumes. Each layout and each click submits a
 * tracking event tagged with trackPage and a has_follow_btn context value.
 */
package com.taptap.sdk.relation.lite.internal.ui.user

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.datastore.dataStoreScope
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.extensions.runOnMain
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendSuccessEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import java.util.UUID

class RelationLiteUserProfilePortraitFragment : BaseMessengerFragment() {
    /**
     * Both IDs are read from the arguments in onCreate and stay empty strings when the caller
     * passed none; they are only used for the profile request.
     */
    private var openId: String = ""
    private var unionId: String = ""

    private var closeIcon: View? = null
    private var userAvatar: ImageView? = null
    private var userName: TextView? = null
    private var userInfoDivider: View? = null
    var actionContainer: ViewGroup? = null
    private var achievementContainer: ViewGroup? = null
    var followButton: TextView? = null
    private var infoSection: ViewGroup? = null
    private var gameDuration: TextView? = null
    private var achievementIcon: ImageView? = null
    private var achievementText: TextView? = null
    private var unfollowContainer: ViewGroup? = null
    private var inviteContainer: ViewGroup? = null

    /**
     * Cached friendship flags used for redraws and event context. isFollowing changes on profile
     * load, on follow results and in the follow callback, while isFollowedBy is only set from the
     * loaded profile.
     */
    var isFollowing: Boolean = false
    var isFollowedBy: Boolean = false
    /**
     * Kept so that onResume can redraw with the right user ID; it is empty until a profile has
     * loaded.
     */
    private var userId: String = ""
    /** A deleted or deactivated user's card keeps its close button on resume. */
    private var isClosedAccount = false

    /**
     * Used as the page of every tracking event and passed to the unfollow confirmation dialog.
     */
    override val trackPage: String = "user_card"

    override val layoutRes: Int = R.layout.relation_lite_fragment_user_profile_portrait

    companion object {
        private const val KEY_OPEN_ID = "KEY_OPEN_ID"
        private const val KEY_UNION_ID = "KEY_UNION_ID"

        /**
         * Both IDs default to empty. They go into the arguments Bundle rather than fields, so the
         * framework hands them back when it recreates the fragment.
         */
        fun newInstance(
            openId: String = "",
            unionId: String = ""
        ): RelationLiteUserProfilePortraitFragment {
            return RelationLiteUserProfilePortraitFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_OPEN_ID, openId)
                    putString(KEY_UNION_ID, unionId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the null arguments case and a missing key collapse to an empty string.
        openId = arguments?.getString(KEY_OPEN_ID, "") ?: ""
        unionId = arguments?.getString(KEY_UNION_ID, "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeIcon = view.findViewById(R.id.profile_close)
        userAvatar = view.findViewById(R.id.profile_user_avatar)
        userName = view.findViewById(R.id.profile_user_name)
        followButton = view.findViewById(R.id.profile_follow_button)
        actionContainer = view.findViewById(R.id.profile_user_action_container)
        infoSection = view.findViewById(R.id.info_section)
        gameDuration = view.findViewById(R.id.profile_user_info_game_duration)
        achievementIcon = view.findViewById(R.id.profile_user_info_achievement_icon)
        achievementText = view.findViewById(R.id.profile_user_info_achievement_text)
        achievementContainer = view.findViewById(R.id.profile_user_info_achievement_container)
        unfollowContainer = view.findViewById(R.id.profile_unfollow_container)
        userInfoDivider = view.findViewById(R.id.profile_user_info_divider)
        inviteContainer = view.findViewById(R.id.profile_invite_container)
        closeIcon?.setDebounceClickListener {
            activity?.finish()
        }
        // Views are bound before this call so the callback can fill them in. The success path
        // switches to the main thread through runOnMain before touching views.
        RelationLiteRepository.getUserProfile(openId, unionId, object : TapTapCallback<UserProfile> {
            override fun onSuccess(result: UserProfile) {
                runOnMain {
                    handleUserProfile(result)
                }
            }

            override fun onFail(exception: TapTapException) {
                showToast(exception.message)
            }

        })
        // Started after the view exists because the collectors update views through
        // updateFollowingState.
        registerObservers()
    }

    private fun registerObservers() {
        // Each follow result emits true to showUserProfileTips when the user is not being
        // followed, stores the new flag and redraws. followedBy comes from the cached flag because
        // only following and sdkUserId are read from the result. collectLatest drops a redraw
        // still in progress when a newer result arrives.
        lifecycleScope.launch {
            RelationLiteDataStore.followResult.collectLatest {
                RelationLiteDataStore.showUserProfileTips.emit(!it.following)
                isFollowing = it.following
                updateFollowingState(
                    following = it.following,
                    followedBy = isFollowedBy,
                    sdkUserId = it.sdkUserId
                )
            }
        }
        lifecycleScope.launch {
            // Same handling as the follow flow, so an unfollow confirmed in the dialog lands here
            // and, with following false, switches back to the follow button.
            RelationLiteDataStore.unfollowResult.collectLatest {
                RelationLiteDataStore.showUserProfileTips.emit(!it.following)
                isFollowing = it.following
                updateFollowingState(
                    following = it.following,
                    followedBy = isFollowedBy,
                    sdkUserId = it.sdkUserId
                )
            }
        }
    }

    /**
     * Records the user ID in the tracking context first, so later events carry it. It then draws
     * the shared header and takes one of two paths: closed account or normal card.
     */
    fun handleUserProfile(user: UserProfile) {
        // has_follow_btn comes from the loaded following flag; for example, following = false
        // stores "1".
        trackCtxMap.putAll(
            mapOf(
                "card_sdk_user_id" to user.user.sdkUserId,
                "has_follow_btn" to hasFollowBtn(user.friendship.following)
            )
        )
        userId = user.user.sdkUserId
        userAvatar?.let {
            // Loads the avatar asynchronously and crops it to a circle with CircleTransform.
            Picasso.with(activity).load(user.user.avatar)
                .transform(CircleTransform()).into(it)
        }
        userName?.text = user.user.name

        // For a deleted or deactivated account, the follow button is repurposed as a close button,
        // and the action row and info section are hidden. isClosedAccount stops onResume from
        // redrawing the button afterwards.
        if (user.user.isDeleted || user.user.isDeactivated) {
            isClosedAccount = true
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "关闭"
            followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
            infoSection?.gone()
            followButton?.setOnClickListener {
                activity?.finish()
            }
        } else {
            gameDuration?.text = user.spentTips
            // The count is shown only when there is at least one achievement. For example, 3 of 10
            // displays "3/10"; a total of 0 hides both the divider and the achievement block.
            if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
                if (user.achievement.hasPlatinum) {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon_platinum)
                } else {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon)
                }
                achievementText?.text =
                    "${user.achievement.completedCount}/${user.achievement.achievementsTotal}"
            } else {
                userInfoDivider?.gone()
                achievementContainer?.gone()
            }

            actionContainer?.visible()
            // The invite sits in the action row, which updateFollowingState only shows for mutual
            // follows.
            inviteContainer?.setDebounceClickListener {
                userCardInviteClickEvent(
                    sdkUserId = user.user.sdkUserId,
                    following = isFollowing
                )
                // A new ID is made for each tap and shared by the request and the success or
                // failure event, so the two can be matched.
                val sendId = UUID.randomUUID().toString()
                // If encoding throws, the error is logged and the request is still sent with the
                // fixed fallback text as its message.
                val message: String? = try {
                    TapJson.json.encodeToString(
                        MessageSharingReq(
                            params = MessageParams("game_invite")
                        )
                    )
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
                RelationLiteRepository.sendSharingMessage(
                    request = MessageShareRequest(
                        receiveObjectId = user.user.sdkUserId,
                        receiveObjectType = "user",
                        message = message ?: "json convert error",
                        sendMessageId = sendId
                    ),
                    callback = object : TapTapCallback<SendSharingMessageResult> {
                        override fun onSuccess(result: SendSharingMessageResult) {
                            inviteMessageSendSuccessEvent(
                                sdkUserId = user.user.sdkUserId,
                                sendId = sendId,
                                following = isFollowing,
                            )
                            // On success the hosting activity is finished and the toast is shown
                            // after that.
                            activity?.finish()
                            showToast("邀请成功")
                        }

                        override fun onFail(exception: TapTapException) {
                            showToast(exception.getErrorMessage("邀请失败"))
                            inviteMessageSendFailEvent(
                                sdkUserId = user.user.sdkUserId,
                                sendId = sendId,
                                errorMsg = exception.message ?: "",
                                following = isFollowing,
                            )
                        }
                    }
                )
            }
            // The flags are seeded before the first redraw so that later clicks, resumes and flow
            // updates start from the loaded friendship.
            isFollowing = user.friendship.following
            isFollowedBy = user.friendship.followedBy
            updateFollowingState(
                following = user.friendship.following,
                followedBy = user.friendship.followedBy,
                sdkUserId = user.user.sdkUserId
            )

            // Emitted on dataStoreScope rather than the fragment's lifecycleScope. The value is
            // true when the card opens on a user who is not yet followed.
            dataStoreScope.launch {
                RelationLiteDataStore.showUserProfileTips.emit(!user.friendship.following)
            }
            // The handler reads isFollowing on each click, so the same button confirms an unfollow
            // or sends a follow depending on the current state. The follow callback only updates
            // the flag and does not redraw the button here.
            followButton?.setOnClickListener {
                if (isFollowing) {
                    userCardUnfollowBtnClickEvent(
                        sdkUserId = user.user.sdkUserId, following = isFollowing
                    )
                    val dialog = UnfollowConfirmDialog.newInstance(
                        sdkUserId = user.user.sdkUserId,
                        page = trackPage
                    )
                    // The unfollow itself is left to UnfollowConfirmDialog; its outcome is handled
                    // through the unfollowResult collector.
                    dialog.show(activity?.fragmentManager, "")
                } else {
                    userCardFollowBtnClickEvent(
                        sdkUserId = user.user.sdkUserId,
                        following = isFollowing
                    )
                    RelationLiteRepository.followUser(
                        request = UserFollowRequest(sdkUserId = user.user.sdkUserId),
                        callback = object : TapTapCallback<FriendsFollowItem> {
                            override fun onSuccess(result: FriendsFollowItem) {
                                isFollowing = result.following
                            }

                            override fun onFail(exception: TapTapException) {
                                showToast(exception.message)
                            }

                        }
                    )
                }
            }
            // This path is reachable only from the mutual-follow layout and opens the same
            // confirmation as an already-followed follow button.
            unfollowContainer?.setDebounceClickListener {
                userCardUnfollowBtnClickEvent(
                    sdkUserId = user.user.sdkUserId, following = isFollowing
                )
                val dialog = UnfollowConfirmDialog.newInstance(
                    sdkUserId = user.user.sdkUserId,
                    page = trackPage
                )
                dialog.show(activity?.fragmentManager, "")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first show, the profile request in onViewCreated draws this state. Later resumes
        // redraw from the cached flags, which also sends the exposure events again; a closed
        // account's card is left as drawn.
        if (!isFirstShown() && !isClosedAccount) {
            updateFollowingState(
                following = isFollowing,
                followedBy = isFollowedBy,
                sdkUserId = userId
            )
        }
    }

    /**
     * Returns the Job from runOnMain, so callers on any thread get main-thread view updates.
     * Mutual follow hides the button and shows the action row. Not following shows "关注" whatever
     * followedBy says. Following without being followed back shows "已关注". For example, following =
     * true and followedBy = false takes the last branch. Each branch also submits exposure events
     * for the controls it shows.
     */
    fun updateFollowingState(
        following: Boolean,
        followedBy: Boolean,
        sdkUserId: String
    ): Job = runOnMain {
        if (following && followedBy) {
            followButton?.gone()
            actionContainer?.visible()
            // Both invite and unfollow exposures are sent because the action row holds both
            // controls.
            userCardInviteExposeEvent(
                sdkUserId = sdkUserId, following = following
            )
            userCardUnfollowBtnExposeEvent(
                sdkUserId = sdkUserId,
                following = following
            )
        } else if (!following) {
            userCardFollowBtnExposeEvent(
                sdkUserId = sdkUserId, following = following
            )
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
            followButton?.text = "关注"
            followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white))
        } else {
            userCardUnfollowBtnExposeEvent(
                sdkUserId = sdkUserId,
                following = following
            )
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "已关注"
            followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        }
    }

    /**
     * All builders below share the pattern of a page, a has_follow_btn value derived from the
     * passed flag, the card user ID and an object type. Exposures use the action "view" and clicks
     * use "click".
     */
    fun userCardInviteExposeEvent(
        sdkUserId: String,
        following: Boolean
    ) {
        UserCardInviteBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    private fun userCardInviteClickEvent(
        sdkUserId: String,
        following: Boolean
    ) {
        UserCardInviteBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    fun userCardUnfollowBtnExposeEvent(
        sdkUserId: String, following: Boolean
    ) {
        UserCardUnfollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    private fun userCardUnfollowBtnClickEvent(
        sdkUserId: String, following: Boolean
    ) {
        UserCardUnfollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    fun userCardFollowBtnExposeEvent(
        sdkUserId: String, following: Boolean
    ) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    private fun userCardFollowBtnClickEvent(
        sdkUserId: String, following: Boolean
    ) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    /**
     * Adds a screen-style context and message extras, including the per-tap send ID, to the common
     * fields.
     */
    fun inviteMessageSendSuccessEvent(
        sdkUserId: String, 
        sendId: String, 
        following: Boolean
    ) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putCtx("ui_style_type", "vertical_screen")
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    /**
     * The failure reason goes into args; the caller passes an empty string when the exception has
     * no message.
     */
    fun inviteMessageSendFailEvent(
        sdkUserId: String, 
        sendId: String, 
        errorMsg: String, 
        following: Boolean
    ) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", hasFollowBtn(following))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    // "1" while not following, i.e. the follow button is shown
    private fun hasFollowBtn(
        following: Boolean
    ) = if (!following) "1" else "0"

}
