/*
 * Shows a landscape card for one player, looked up by open id and union id, and lets the viewer
 * follow, unfollow or send a game invite. onViewCreated binds the views, starts the profile
 * request and then subscribes to follow and unfollow results. The profile callback fills the card
 * on the main thread and wires the buttons. The follow flags and the user id are cached in fields,
 * so the observers, the click handlers and onResume all redraw through updateFollowingState.
 * Exposures, clicks and invite results are reported as tracking events tagged with this page and
 * the card's user id.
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
import com.taptap.sdk.kit.internal.utils.dp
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
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import com.taptap.sdk.relation.lite.internal.utils.ViewUtils
import java.util.UUID
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

class RelationLiteUserProfileLandscapeFragment : BaseMessengerFragment() {

  companion object {
    /**
     * Both ids default to empty strings and are stored under the same keys that onCreate reads
     * back.
     */
    fun newInstance(openId: String = "", unionId: String = ""): RelationLiteUserProfileLandscapeFragment {
      val fragment = RelationLiteUserProfileLandscapeFragment()
      fragment.arguments = Bundle().apply {
        putString("KEY_OPEN_ID", openId)
        putString("KEY_UNION_ID", unionId)
      }
      return fragment
    }
  }

  /**
   * Read from the arguments in onCreate; a missing bundle or key leaves the empty string.
   */
  private var openId: String = ""
  private var unionId: String = ""

  /**
   * Every view reference stays null until onViewCreated binds it, so each use goes through a safe
   * call.
   */
  private var closeIcon: View? = null
  private var userAvatar: ImageView? = null
  private var followButton: TextView? = null
  private var userName: TextView? = null
  private var infoSection: ViewGroup? = null
  private var gameDuration: TextView? = null
  private var achievementIcon: ImageView? = null
  private var achievementText: TextView? = null
  private var achievementContainer: ViewGroup? = null
  private var unfollowContainer: ViewGroup? = null
  private var userInfoDivider: View? = null
  private var inviteContainer: ViewGroup? = null
  private var actionContainer: ViewGroup? = null
  /**
   * Id of the shown user, set by the profile callback and reused by onResume to redraw the follow
   * state.
   */
  private var userId: String = ""
  /** A deleted or deactivated user's card keeps its close button on resume. */
  private var isClosedAccount = false
  /**
   * Cached follow flags. isFollowing is also changed by the observers and by the follow callback,
   * but isFollowedBy only by the profile callback. Click handlers read both at click time.
   */
  private var isFollowing = false
  private var isFollowedBy = false

  override val trackPage = "user_card"
  override val layoutRes: Int = R.layout.relation_lite_fragment_user_profile_landscape

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    openId = arguments?.getString("KEY_OPEN_ID", "") ?: ""
    unionId = arguments?.getString("KEY_UNION_ID", "") ?: ""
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

    // expandTouchArea receives 10 dp for each of the four sides of the close icon.
    closeIcon?.let {
      with(ViewUtils) { it.expandTouchArea(
        10.dp.toInt(),
        10.dp.toInt(),
        10.dp.toInt(),
        10.dp.toInt()
      ) }
    }
    // The debounced listener only finishes the host activity.
    closeIcon?.setDebounceClickListener {
      activity?.finish()
    }

    // The success path switches to the main thread before touching views. A failure only toasts
    // the exception message and leaves the card unfilled.
    RelationLiteRepository.getUserProfile(
      openId,
      unionId,
      object : TapTapCallback<UserProfile> {
        override fun onSuccess(result: UserProfile) {
          runOnMain { handleUserProfile(result) }
        }

        override fun onFail(exception: TapTapException) {
          exception.message.showToast()
        }
      }
    )

    // Both collectors run in lifecycleScope, so their collection is cancelled together with the
    // fragment's lifecycle.
    registerObservers()
  }

  override fun onResume() {
    super.onResume()
    // On the first show, the profile callback draws the follow state, so nothing is redrawn here.
    // On later resumes the cached isFollowing, isFollowedBy and userId are reapplied, except on a
    // closed account's card.
    if (isFirstShown() || isClosedAccount) {
      return
    }
    updateFollowingState(isFollowing, isFollowedBy, userId)
  }

  private fun registerObservers() {
    lifecycleScope.launch {
      // Each result emits to the profile tips (true when not following), caches the new flag and
      // redraws. isFollowedBy keeps its profile value, so following someone who already follows
      // you moves the card to the mutual layout.
      RelationLiteDataStore.followResult.collectLatest { result ->
        RelationLiteDataStore.showUserProfileTips.emit(result.following.not())
        isFollowing = result.following
        updateFollowingState(result.following, isFollowedBy, result.sdkUserId)
      }
    }
    lifecycleScope.launch {
      // Handled the same way as follow results: a result with following false brings back the
      // plain follow button.
      RelationLiteDataStore.unfollowResult.collectLatest { result ->
        RelationLiteDataStore.showUserProfileTips.emit(result.following.not())
        isFollowing = result.following
        updateFollowingState(result.following, isFollowedBy, result.sdkUserId)
      }
    }
  }

  private fun handleUserProfile(user: UserProfile) {
    // Records the card's user id and has_follow_btn ("1" when not following, "0" when following)
    // in the shared tracking context before anything is drawn.
    trackCtxMap.putAll(
      mapOf(
        "card_sdk_user_id" to user.user.sdkUserId,
        "has_follow_btn" to hasFollowBtn(user.friendship.following)
      )
    )
    userId = user.user.sdkUserId
    // Picasso loads the avatar asynchronously and applies CircleTransform before setting it on the
    // view.
    userAvatar?.let {
      Picasso.with(activity)
        .load(user.user.avatar)
        .transform(CircleTransform())
        .into(it)
    }
    userName?.text = user.user.name

    // 处理用户账号状态
    if (user.user.isDeleted || user.user.isDeactivated) {
      // With this flag set, onResume skips the redraw. The invite button, the unfollow entry and
      // the follow toggle below are not wired for this card.
      isClosedAccount = true
      // 1.显示关注按钮，隐藏操作区域
      followButton?.visible()
      actionContainer?.gone()
      // 2.按钮文案更新为【关闭】，文字颜色为灰色
      followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
      followButton?.text = "关闭"
      followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
      // 3.隐藏用户信息区域
      infoSection?.gone()
      // 4.点击【关闭】按钮关闭页面
      followButton?.setOnClickListener {
        activity?.finish()
      }
    } else {
      gameDuration?.text = user.spentTips

      // 成就数据
      // 处理成就信息的显示
      if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
        // 有成就数据，显示成就信息
        if (user.achievement.hasPlatinum) {
          // 有白金成就，显示白金图标
          achievementIcon?.setImageResource(R.drawable.profile_achievement_icon_platinum)
        } else {
          // 没有白金成就，显示普通图标
          achievementIcon?.setImageResource(R.drawable.profile_achievement_icon)
        }

        // 显示成就文字: "已完成成就数/成就总数"
        achievementText?.text =
          "${user.achievement.completedCount}/${user.achievement.achievementsTotal}"
      } else {
        // 没有成就数据，隐藏成就区域
        userInfoDivider?.gone()
        // Reached when completedCount is negative or achievementsTotal is zero or less. For
        // example, 3 of 10 shows "3/10" above, with the platinum icon if hasPlatinum, while a
        // total of 0 hides both the divider and this container.
        achievementContainer?.gone()
      }

      // 初始化时，先显示布局
      actionContainer?.visible()
      // 设置邀请按钮
      inviteContainer?.setDebounceClickListener {
        // 发送邀请消息点击事件
        userCardInviteClickEvent(user.user.sdkUserId, isFollowing)

        // One random id is shared by the request and by its success or failure event, so both
        // carry the same send_message_id.
        val sendId = UUID.randomUUID().toString()
        val sharingReq = MessageSharingReq(
          params = MessageParams(
            action = "game_invite"
          )
        )
        // A serialization error is logged and yields null. The request below is still sent, with a
        // fixed text in place of the JSON.
        val msgJson = try {
          TapJson.json.encodeToString(sharingReq)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
        // 发送邀请消息
        RelationLiteRepository.sendSharingMessage(
          MessageShareRequest(
            user.user.sdkUserId,
            "user",
            message = msgJson ?: "json convert error",
            sendMessageId = sendId
          ),
          object : TapTapCallback<SendSharingMessageResult> {
            // The host activity is finished before the toast is shown, so a successful invite
            // closes the card.
            override fun onSuccess(result: SendSharingMessageResult) {
              // 发送邀请消息成功事件
              inviteMessageSendSuccessEvent(user.user.sdkUserId, sendId, isFollowing)

              activity?.finish()
              "邀请成功".showToast()
            }

            // getErrorMessage is given a fallback text for the toast. The failure event records
            // the raw exception message, or an empty string when there is none.
            override fun onFail(exception: TapTapException) {
              exception.getErrorMessage("邀请失败").showToast()
              // 发送邀请消息失败事件
              inviteMessageSendFailEvent(
                user.user.sdkUserId,
                sendId,
                exception.message.orEmpty(),
                isFollowing
              )
            }
          }
        )
      }

      // The flags are cached before the first redraw, so onResume and the click handlers start
      // from the profile's values.
      isFollowing = user.friendship.following
      isFollowedBy = user.friendship.followedBy
      updateFollowingState(user.friendship.following, user.friendship.followedBy, user.user.sdkUserId)

      // emit suspends, so it runs in a coroutine on dataStoreScope. Tips are shown when the viewer
      // does not yet follow this user.
      dataStoreScope.launch {
        RelationLiteDataStore.showUserProfileTips.emit(user.friendship.following.not())
      }

      // The branch is chosen from the cached flag at click time. When following, the unfollow
      // confirmation opens; otherwise a follow request is sent directly, with no confirmation.
      followButton?.setOnClickListener {
        if (isFollowing) {
          // 取关点击事件
          userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)

          // Shown through the activity's platform fragment manager with an empty tag. The dialog
          // receives the user id and this page's track name.
          UnfollowConfirmDialog.newInstance(user.user.sdkUserId, trackPage).also { dialog ->
            dialog.show(activity?.fragmentManager, "")
          }
        } else {
          // 关注点击事件
          userCardFollowBtnClickEvent(user.user.sdkUserId, isFollowing)

          RelationLiteRepository.followUser(
            UserFollowRequest(sdkUserId = user.user.sdkUserId),
            object : TapTapCallback<FriendsFollowItem> {
              // Only the cached flag changes here, and no view is touched in this callback.
              // Redraws come from the observers, onResume or the profile callback.
              override fun onSuccess(result: FriendsFollowItem) {
                isFollowing = result.following
              }

              override fun onFail(exception: TapTapException) {
                exception.message.showToast()
              }
            }
          )
        }
      }
      // This unfollow entry sits in the action container, which is visible only in the mutual
      // layout. It opens the same confirmation dialog as the follow button.
      unfollowContainer?.setDebounceClickListener {
        // 取关点击事件
        userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)

        UnfollowConfirmDialog.newInstance(user.user.sdkUserId, trackPage).also { dialog ->
          dialog.show(activity?.fragmentManager, "")
        }
      }
    }
  }

  /**
   * Chooses one of three layouts, always on the main thread, so callbacks and coroutines can both
   * call it. Mutual follow hides the follow button and shows the action container. Not following
   * shows "关注" whatever followedBy is. One-way following shows "已关注"; for example, following true
   * with followedBy false takes this last branch. Each branch also submits its exposure events, so
   * every redraw, including each resume, reports them again.
   */
  private fun updateFollowingState(following: Boolean, followedBy: Boolean, sdkUserId: String) =
    runOnMain {
      if (following && followedBy) {
        // 互相关注
        followButton?.gone()
        actionContainer?.visible()
        userCardInviteExposeEvent(sdkUserId, following)
        userCardUnfollowBtnExposeEvent(sdkUserId, following)
      } else if (!following) {
        // 未关注
        // 关注曝光
        userCardFollowBtnExposeEvent(sdkUserId, following)

        followButton?.visible()
        actionContainer?.gone()
        // 原始的关注按钮
        // 1.按钮文案为【关注】，文字颜色为白色
        followButton?.setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
        followButton?.text = "关注"
        followButton?.setTextColor(
          resources.getColor(
            com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white
          )
        )
      } else {
        // 取关曝光
        userCardUnfollowBtnExposeEvent(sdkUserId, following)

        followButton?.visible()
        actionContainer?.gone()
        // 按钮文案为【已关注】，文字颜色为灰色
        followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
        followButton?.text = "已关注"
        followButton?.setTextColor(resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
      }
    }

  // 邀请消息曝光
  private fun userCardInviteExposeEvent(sdkUserId: String, following: Boolean) {
    // Exposure helpers use action "view" and click helpers use "click". Both invite events use
    // objectType "invite_game_online_btn".
    UserCardInviteBtnExposeEvent.Builder()
      .action("view")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("invite_game_online_btn")
      .build()
      .submit()
  }

  // 邀请消息点击
  private fun userCardInviteClickEvent(sdkUserId: String, following: Boolean) {
    UserCardInviteBtnClickEvent.Builder()
      .action("click")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("invite_game_online_btn")
      .build()
      .submit()
  }

  // 关注曝光
  private fun userCardFollowBtnExposeEvent(sdkUserId: String, following: Boolean) {
    UserCardFollowBtnExposeEvent.Builder()
      .action("view")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("follow_btn")
      .build()
      .submit()
  }

  // 关注点击
  private fun userCardFollowBtnClickEvent(sdkUserId: String, following: Boolean) {
    UserCardFollowBtnClickEvent.Builder()
      .action("click")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("follow_btn")
      .build()
      .submit()
  }

  // 取关曝光
  private fun userCardUnfollowBtnExposeEvent(sdkUserId: String, following: Boolean) {
    // The unfollow helpers reuse the follow event classes and differ from them only by objectType
    // "not_follow_btn".
    UserCardFollowBtnExposeEvent.Builder()
      .action("view")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("not_follow_btn")
      .build()
      .submit()
  }

  // 取关点击
  private fun userCardUnfollowBtnClickEvent(sdkUserId: String, following: Boolean) {
    UserCardFollowBtnClickEvent.Builder()
      .action("click")
      .page(trackPage)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .objectType("not_follow_btn")
      .build()
      .submit()
  }

  // 发送邀请消息成功
  private fun inviteMessageSendSuccessEvent(
    sdkUserId: String,
    sendId: String,
    following: Boolean
  ) {
    // Unlike the failure event, this one also puts ui_style_type "horizontal_screen" into the
    // context.
    InviteMessageSendSuccessEvent.Builder()
      .action("messageSendSuccess")
      .page(trackPage)
      .objectType("invite_game_online_btn")
      .putCtx("ui_style_type", "horizontal_screen")
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .putExtras("message_type", "message_invite_game_online")
      .putExtras("send_message_id", sendId)
      .build()
      .submit()
  }

  // 发送邀请消息失败
  private fun inviteMessageSendFailEvent(
    sdkUserId: String,
    sendId: String,
    errorMsg: String,
    following: Boolean
  ) {
    // The exception text goes into args as failed_reason. The message type and send id go into
    // extras, with the same keys as the success event.
    InviteMessageSendFailEvent.Builder()
      .action("messageSendFail")
      .page(trackPage)
      .objectType("invite_game_online_btn")
      .putArgs("failed_reason", errorMsg)
      .putCtx("has_follow_btn", hasFollowBtn(following))
      .putCtx("card_sdk_user_id", sdkUserId)
      .putExtras("message_type", "message_invite_game_online")
      .putExtras("send_message_id", sendId)
      .build()
      .submit()

  }

  private fun hasFollowBtn(
    following: Boolean
  ): String {
    // Returns "0" when following and "1" otherwise, as a string for the tracking context.
    return if (following) "0" else "1"
  }
}
