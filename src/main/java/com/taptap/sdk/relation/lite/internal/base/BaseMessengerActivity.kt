/*
 * Activity base that draws the window edge to edge, pads it clear of the system bars and watches
 * the soft keyboard. onCreate sets up immersive mode first, then reads the screen, status bar and
 * navigation bar sizes and attaches a global layout listener to the content view. On API 30+ it
 * also attaches an insets listener to the decor view. The layout listener compares each visible
 * frame with the first one it measured to derive the keyboard height, and reports heights and
 * show/hide changes to TapRelationLiteInternal. Subclasses get isNightMode, showSystemBars,
 * isKeyboardVisible and a coroutine scope that onDestroy cancels.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Messenger基础Activity类
 * 继承自android.app.Activity
 */
open class BaseMessengerActivity : Activity() {
    /**
     * Only the layout listener writes this flag while the activity is alive, and onDestroy resets
     * it. Subclasses read it to know the keyboard state.
     */
    protected var isKeyboardVisible = false

    // 保存屏幕高度
    private var screenHeight = 0

    // 保存状态栏高度
    private var statusBarHeight = 0

    // 保存导航栏高度
    private var navigationBarHeight = 0

    // 保存键盘高度
    private var keyboardHeight = 0

    // 主布局容器
    private var rootView: View? = null

    // 记录首次布局时的窗口可见区域高度
    private var rootViewHeight: Int = 0

    /**
     * Copy of the visible frame from the latest layout pass, written after all notifications for
     * that pass.
     */
    private var lastVisibleArea = Rect()

    /**
     * Main dispatcher with a SupervisorJob, so one failing child coroutine does not cancel the
     * others. onDestroy cancels the whole scope, which ends any work that subclasses launched in
     * it.
     */
    protected val lifecycleScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 获取是否为夜间模式
     */
    protected fun isNightMode(): Boolean {
        // Masking keeps only the night bits, so UI_MODE_NIGHT_UNDEFINED and UI_MODE_NIGHT_NO both
        // count as day mode.
        val currentNightMode = (
            resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK
        )
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置全屏沉浸模式
        setupImmersiveMode()

        // 获取根视图
        rootView = findViewById(android.R.id.content)

        // 使用展示屏幕高度
        screenHeight = resources.displayMetrics.heightPixels

        // 获取系统UI高度
        val resourceId =
            resources.getIdentifier(
                "status_bar_height",
                "dimen",
                "android",
            )
        // getIdentifier returns 0 when no such resource exists, and statusBarHeight then stays 0.
        // The navigation bar lookup below follows the same rule.
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }

        // 获取导航栏高度
        resources.getIdentifier(
            "navigation_bar_height",
            "dimen",
            "android",
        )
            .takeIf { it > 0 }
            ?.let { navigationBarHeight = resources.getDimensionPixelSize(it) }

        // 设置键盘检测监听器
        setupKeyboardDetection()

        // 如果是Android 11及以上版本，使用WindowInsets监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ both listeners are active. The insets listener pads the decor view, and
            // the layout listener, which pads the content view below API 30, leaves it unpadded.
            setupWindowInsetsCallbackForR()
        }
    }

    /**
     * 设置低版本键盘检测监听器
     */
    private fun setupKeyboardDetection() {
        // If the content view is null, no keyboard detection is installed and isKeyboardVisible
        // stays false.
        rootView?.let { rootView ->
            val viewTreeObserver = rootView.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // One Rect is reused across every layout pass instead of allocating a new one
                    // each time.
                    private val visibleRect = Rect()

                    // Example: screenHeight 2000 gives a 300 px threshold. With a baseline of 1900
                    // and a current height of 1100, heightDiff is 800, so the keyboard counts as
                    // visible. Below API 30 with a 100 px navigation bar, keyboardHeight becomes
                    // 700 and totalHeight 800. A heightDiff of 200 instead counts as hidden:
                    // keyboardHeight is 0 and totalHeight equals the navigation bar height.
                    override fun onGlobalLayout() {
                        // 获取当前窗口的可见区域（包含系统UI）
                        rootView.getWindowVisibleDisplayFrame(visibleRect)

                        // 第一次布局时初始化
                        if (rootViewHeight == 0) {
                            // The first non-zero visible height becomes the baseline for all later
                            // passes. A zero height leaves it unset, so the next pass tries again.
                            rootViewHeight = visibleRect.height()
                        }

                        // 计算键盘高度
                        val heightDiff = rootViewHeight - visibleRect.height()

                        // 判断键盘是否可见
                        val wasKeyboardVisible = isKeyboardVisible
                        // The threshold is strictly greater than 15% of the display height, which
                        // keeps smaller changes, such as bars appearing, from counting as a
                        // keyboard.
                        isKeyboardVisible =
                            heightDiff > screenHeight * 0.15 // 屏幕高度15%以上认为是键盘弹出

                        if (isKeyboardVisible) {
                            keyboardHeight = heightDiff

                            // 减去导航栏高度
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                // Only below API 30 is the navigation bar subtracted, and the
                                // result is clamped at 0. On API 30+ keyboardHeight equals
                                // heightDiff.
                                keyboardHeight -= navigationBarHeight
                                if (keyboardHeight < 0) keyboardHeight = 0 // 确保键盘高度不为负数
                            }
                        } else {
                            keyboardHeight = 0 // 键盘隐藏时重置键盘高度
                        }

                        // totalHeight is the raw difference while the keyboard is open, without
                        // subtracting the navigation bar, and otherwise the navigation bar height.
                        // The height notification that follows fires on every layout pass, even
                        // when the values repeat.
                        val totalHeight =
                            if (isKeyboardVisible) {
                                heightDiff // 包括键盘高度的总高度
                            } else {
                                navigationBarHeight // 只有导航栏高度
                            }

                        // 通知键盘高度变化
                        TapRelationLiteInternal.notifyKeyboardHeightChange(totalHeight, keyboardHeight)

                        // 如果键盘状态发生变化，通知相应事件
                        if (isKeyboardVisible != wasKeyboardVisible) {
                            // Show and hide are reported only when the state flips, unlike the
                            // height notification above.
                            if (isKeyboardVisible) {
                                TapRelationLiteInternal.notifyKeyboardShow()
                            } else {
                                TapRelationLiteInternal.notifyKeyboardHidden()
                            }
                        }

                        // 更新根视图的padding，确保内容不被系统栏遮挡
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) rootView.setPadding(
                            visibleRect.left,
                            statusBarHeight,
                            0,
                            navigationBarHeight,
                        )

                        // 记录最后一次可见区域
                        lastVisibleArea.set(visibleRect)
                    }
                },
            )
        }
    }

    /**
     * 设置Android 11及以上版本的WindowInsets监听器
     */
    private fun setupWindowInsetsCallbackForR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads the decor view on the left and right by the system bar insets, at the top by
            // the status bar inset and at the bottom by the navigation bar inset. These values
            // come fresh from each insets dispatch rather than from the fields read in onCreate.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                // 获取导航栏高度
                val navigationHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom

                // 获取状态栏高度
                val statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top

                v.setPadding(
                    insets.getInsets(WindowInsets.Type.systemBars()).left,
                    statusBarHeight,
                    insets.getInsets(WindowInsets.Type.systemBars()).right,
                    navigationHeight,
                )
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }

    /**
     * 设置沉浸模式
     */
    private fun setupImmersiveMode() {
        // Any exception is printed and swallowed, so onCreate carries on with the default bar
        // styling if this fails.
        try {
            // 设置状态栏和导航栏透明
            window.statusBarColor = Color.TRANSPARENT
            // Transparent bars let content drawn behind them, under the no-fit or
            // layout-fullscreen flags, show through.
            window.navigationBarColor = Color.TRANSPARENT

            // 根据Android版本设置相应的沉浸模式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 (API 30) 及以上版本
                window.setDecorFitsSystemWindows(false)
                // 延迟到window.decorView.post中执行
                window.decorView.post {
                    // Runs on a later main-thread pass, after onCreate has returned.
                    setSystemBarsAppearance()

                    // 设置系统栏行为：滑动时临时显示
                    window.insetsController?.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                    )
                }
            } else {
                // Android 11以下版本
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // 使用黏性模式，允许用户暂时显示系统栏
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

                // 设置系统栏图标颜色
                setLegacySystemBarsAppearance()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置系统栏外观（Android 11及以上）
     */
    private fun setSystemBarsAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val windowInsetsController = window.insetsController
                // setSystemBarsAppearance(appearance, mask) changes only the bits in mask. In
                // night mode the appearance is the inverted flag, whose masked bit is 0, so the
                // light flag is cleared and the icons turn light. In day mode the bit is set,
                // which gives dark icons.
                windowInsetsController?.let { controller ->
                    if (isNightMode()) {
                        // 设置状态栏和导航栏图标为浅色（白色图标）
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS.inv(), // 清除深色状态栏图标标志
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        )
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS.inv(), // 清除深色导航栏图标标志
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        )
                    } else {
                        // 设置状态栏和导航栏图标为深色（黑色图标）
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        )
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 设置系统栏外观（Android 11以下）
     */
    private fun setLegacySystemBarsAppearance() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                // The AND-NOT and OR operations change only the two light flags and keep the
                // layout and immersive flags that setupImmersiveMode set just before.
                if (isNightMode()) {
                    // 设置状态栏和导航栏图标为浅色（白色图标）
                    window.decorView.systemUiVisibility =
                        (
                            (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                                and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                        )
                } else {
                    // 设置状态栏和导航栏图标为深色（黑色图标）
                    window.decorView.systemUiVisibility =
                        (
                            (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                                or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 显示或隐藏系统UI
     */
    protected fun showSystemBars(show: Boolean) {
        // Below API 30, both branches replace systemUiVisibility entirely. The light-icon flags
        // are therefore re-added in day mode; without this, calling the method would drop them.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11及以上
                window.insetsController?.let { controller ->
                    if (show) {
                        // 显示系统栏
                        controller.show(WindowInsets.Type.systemBars())
                    } else {
                        // 隐藏系统栏
                        controller.hide(WindowInsets.Type.systemBars())
                    }
                }
            } else {
                // Android 11以下
                if (show) {
                    // Showing keeps the layout flags, so content still lays out behind the bars,
                    // but drops IMMERSIVE_STICKY.
                    var flags =
                        (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        )
                    if (!isNightMode()) {
                        flags =
                            (
                                flags
                                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            )
                    }
                    window.decorView.systemUiVisibility = flags
                } else {
                    // Hiding adds HIDE_NAVIGATION and FULLSCREEN together with sticky mode, so a
                    // swipe brings the bars back only temporarily.
                    var flags =
                        (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        )
                    if (!isNightMode()) {
                        flags =
                            (
                                flags
                                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            )
                    }
                    window.decorView.systemUiVisibility = flags
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isKeyboardVisible = false
        // 移除WindowInsets监听器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clears the insets listener installed in onCreate on API 30+. The coroutine scope is
            // cancelled next, ending its coroutines.
            window.decorView.setOnApplyWindowInsetsListener(null)
        }
        // 取消协程作用域
        lifecycleScope.cancel()
    }
}
