/*
 * Hosts the relation lite pages in a transparent window with the system bars hidden. onCreate
 * picks a fragment from the KEY_TARGET_PAGE extra, sizes the shared container view and starts
 * observing the profile-tips flag. For the invite list, the container height is screen height
 * minus the visible system bars. That height is recomputed when insets or system UI visibility
 * change and each time the window regains focus. The user profile page keeps the WRAP_CONTENT
 * height set at creation.
 */
package com.taptap.sdk.relation.lite.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.kit.internal.utils.getScreenHeight
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist.LandscapeInviteListFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfileLandscapeFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfilePortraitFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Each sizing step below edits the layout params of the same landscape_dialog_container view, so
 * those params are the state these methods share.
 */
class RelationDialogActivity : BaseMessengerActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that the fullscreen flag, the transparent background and,
        // below API 30, the hidden-bar flags are already on the window when the base class and the
        // content view are set up.
        applyFullscreenBeforeCreate()
        super.onCreate(savedInstanceState)

        setupFullScreen()
        setContentView(R.layout.relation_lite_activity_landscape_dialog)
        // This resets the container to WRAP_CONTENT height and a 300f.toPx() width; it must run
        // before the page branch below so that the invite list's explicit height overrides it.
        adjustLayoutForFullScreen()
        // From here on, later inset or visibility changes re-run updateContainerHeight.
        setupSystemBarChangeListener()

        // With no extras at all, pageId is null, matches neither constant and falls to the last
        // branch. With extras present but the key missing, it becomes PAGE_INVITE_LIST.
        val pageId = intent.extras?.getInt("KEY_TARGET_PAGE", TapRelationLiteInternal.PAGE_INVITE_LIST)

        val fragment: BaseMessengerFragment
        if (pageId == TapRelationLiteInternal.PAGE_INVITE_LIST) {

            val teamId = intent.extras?.getString("KEY_TEAM_ID", "") ?: ""


            // 计算并设置容器高度
            val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
            // Example: a 1080 px screen with a 24 px status bar and a visible 48 px navigation bar
            // gives 1080 - 72 = 1008 px; updateContainerHeight repeats the same calculation later.
            container?.let {
                val params = it.layoutParams
                val systemBarHeight = getSystemBarHeight()
                params.height = getScreenHeight(this) - systemBarHeight
                it.layoutParams = params
            }

            fragment = LandscapeInviteListFragment.newInstance(
                teamId
            )

        } else if (pageId == TapRelationLiteInternal.PAGE_USER_PROFILE) {
            val openId = intent.extras?.getString("KEY_OPEN_ID", "") ?: ""
            val unionId = intent.extras?.getString("KEY_UNION_ID", "") ?: ""

            // Orientation is read only here, at creation, to pick the landscape or portrait
            // profile layout.
            fragment = if (isLandscape()) {
                RelationLiteUserProfileLandscapeFragment.newInstance(openId, unionId)
            } else {
                RelationLiteUserProfilePortraitFragment.newInstance(openId, unionId)
            }
        } else {
            // This branch sets no height here, but updateContainerHeight still applies the full
            // height later because the page is not PAGE_USER_PROFILE.
            fragment = LandscapeInviteListFragment.newInstance()
        }
        // Every page type uses the "invite_list" tag. commitAllowingStateLoss avoids an exception
        // if state was already saved. A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) fragmentManager.beginTransaction()
            .add(R.id.landscape_dialog_container, fragment, "invite_list")
            .show(fragment)
            .commitAllowingStateLoss()

        // Collection runs in lifecycleScope, after the fragment transaction has been queued.
        registerObservers()
    }

    private fun applyFullscreenBeforeCreate() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // 将 window 背景设为透明
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // API < 30 时在此处隐藏系统 UI
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val decor = window.decorView
            // These are the same six flags that setupFullScreen sets below API 30, so calling both
            // leaves one consistent state.
            decor.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        }
    }

    /**
     * Called from onCreate and again on each focus gain, so bars that were shown while focus was
     * elsewhere are hidden again.
     */
    private fun setupFullScreen() {
        // 设置全屏标志
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // 对于Android 11及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If insetsController is null, nothing is hidden on API 30+, because
            // applyFullscreenBeforeCreate hides bars only below API 30.
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Bars hidden this way can be swiped in temporarily without clearing the hidden
                // state.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // 对于Android 11以下版本
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    private fun adjustLayoutForFullScreen() {
        // 获取容器FrameLayout
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let {
            // 移除之前的margin设置
            val layoutParams = it.layoutParams
            // Margins are cleared only when the params type supports them; any other params type
            // gets just the size changes below.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }

            // 设置布局参数
            val params = it.layoutParams
            // The user profile page keeps this height, because updateContainerHeight returns early
            // for that page.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.width = 300f.toPx()
            it.layoutParams = params
        }
    }

    private fun registerObservers() {
        // collectLatest drops handling of an older value when a newer one arrives. A true value
        // runs the first-show check; a false value hides both the tip and its arrow.
        lifecycleScope.launch {
            // 监听用户信息提示显示
            RelationLiteDataStore.showUserProfileTips.collectLatest { show ->
                if (show) {
                    showProfileTips()
                } else {
                    val profileTipsContainer =
                        findViewById<ViewGroup>(
                            R.id.user_profile_tips_container
                        )
                    // As in showProfileTips, the arrow is looked up and hidden only when the tips
                    // container exists.
                    profileTipsContainer?.let {
                        val userProfileTipsArrow = findViewById<View>(R.id.user_profile_tips_arrow)
                        userProfileTipsArrow?.gone()

                        it.gone()
                    }
                }
            }
        }
    }

    /**
     * Shows the tip only while KEY_USER_PROFILE_TIPS_SHOWN is still 0 or unset. A tap on the tip
     * hides it and stores 1.
     */
    fun showProfileTips() {
        val profileTipsContainer =
            findViewById<ViewGroup>(R.id.user_profile_tips_container)
        profileTipsContainer?.let {
            val profileTipsShowCount = KVUtil.getInt("KEY_USER_PROFILE_TIPS_SHOWN", 0)

            // The only value written here is 1, so any count above 0 means the tip was dismissed
            // earlier.
            if (profileTipsShowCount > 0) {
                val userProfileTipsArrow = findViewById<View>(R.id.user_profile_tips_arrow)
                userProfileTipsArrow?.gone()
                it.gone()
            } else {
                val userProfileTipsArrow = findViewById<View>(R.id.user_profile_tips_arrow)
                userProfileTipsArrow?.visible()
                it.visible()

                // Inside this listener, it is the clicked view, which is this same tips container.
                it.setOnClickListener {
                    val userProfileTipsArrow = findViewById<View>(R.id.user_profile_tips_arrow)
                    userProfileTipsArrow?.gone()
                    it.gone()
                    // Once 1 is stored, every later call takes the hide branch above, including
                    // calls made after the activity is recreated.
                    KVUtil.putInt("KEY_USER_PROFILE_TIPS_SHOWN", 1)
                }
            }
        }
    }

    private fun setupSystemBarChangeListener() {
        // 监听系统栏变化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The insets are returned unchanged; the listener serves only as a trigger to resize.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                updateContainerHeight()
                insets
            }
        } else {
            // The visibility value is ignored; any system UI change, such as bars shown by a
            // swipe, triggers the same resize.
            @Suppress("DEPRECATION")
            window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                updateContainerHeight()
            }
        }
    }

    // 更新容器高度
    private fun updateContainerHeight() {
        // Only the invite list (page 1) fills the screen; the user card keeps its own height.
        if (intent.extras?.getInt("KEY_TARGET_PAGE", TapRelationLiteInternal.PAGE_INVITE_LIST) == TapRelationLiteInternal.PAGE_USER_PROFILE) return
        // This uses the same formula as the invite list branch in onCreate, so the height follows
        // whether the navigation bar is currently reported visible.
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let {
            val params = it.layoutParams
            val systemBarHeight = getSystemBarHeight()
            params.height = getScreenHeight(this) - systemBarHeight
            it.layoutParams = params
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again before the height is recomputed from the current bar state.
        if (hasFocus) {
            // 窗口获得焦点时重新设置全屏并更新容器高度
            setupFullScreen()
            updateContainerHeight()
        }
    }

    // 获取系统栏总高度（状态栏+可见时的导航栏）
    private fun getSystemBarHeight(): Int {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()
        // The status bar height is always subtracted; the navigation bar height is added only when
        // reported visible. Example: 24 + 48 = 72 when it is visible, and 24 when it is not.
        return if (isNavigationBarVisible()) {
            statusBarHeight + navigationBarHeight
        } else {
            statusBarHeight
        }
    }

    // 获取状态栏高度
    private fun getStatusBarHeight(): Int {
        var result = 0
        // The platform dimension is looked up by name, and an id of 0 (not found) leaves the
        // height at 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    // 获取导航栏高度
    private fun getNavigationBarHeight(): Int {
        var result = 0
        // As with the status bar, an unresolved resource gives 0, which adds nothing to the bar
        // total.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    // 检查导航栏是否可见
    private fun isNavigationBarVisible(): Boolean {
        var isVisible = false
        // On API 30+, a null controller or null root insets counts as not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // R及以上版本根据 rootWindowInsets 判断导航栏是否可见
            isVisible = window.insetsController != null && window.decorView.rootWindowInsets?.isVisible(
                WindowInsets.Type.navigationBars()
            ) == true
        } else {
            @Suppress("DEPRECATION")
            val flags = window.decorView.systemUiVisibility
            // Below API 30, only the HIDE_NAVIGATION flag is checked, so the bar counts as visible
            // whenever the system has cleared that flag.
            isVisible = (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        }
        return isVisible
    }

}
