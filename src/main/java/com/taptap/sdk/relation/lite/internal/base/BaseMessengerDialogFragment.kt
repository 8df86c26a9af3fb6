/*
 * DialogFragment base for centered, title-less dialogs that inflate layoutRes and report page
 * views and dwell time for trackPage. onResume stamps the time and sends a page view. onPause
 * sends the time elapsed since that stamp and then restamps. onStart sizes the window from
 * overrideDialogWidth and overrideDialogHeight, falling back to full width and wrap-content
 * height. An IO-dispatcher coroutine scope is provided and cancelled in onDestroyView.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Messenger基础DialogFragment类
 * 继承自android.app.DialogFragment
 */
abstract class BaseMessengerDialogFragment :
    DialogFragment() {

    /**
     * Written only by onResume and onPause. A value of 0 means no page view has started yet, and
     * onPause then skips the dwell report.
     */
    protected var pageViewTimestamp: Long = 0L
        private set

    /**
     * Runs on Dispatchers.IO, so any code that touches views must switch to the main thread.
     */
    protected val lifecycleScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    protected abstract val layoutRes: Int

    /**
     * 页面埋点相关属性
     */
    protected abstract val trackPage: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature is requested here, before the dialog receives its content, which is
        // when Android accepts window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater?.inflate(layoutRes, container, false)

    override fun onResume() {
        super.onResume()
        pageViewTimestamp = TapTime.currentTimeInMillis
        // An empty trackPage turns off both the page view and dwell reports, and a hidden fragment
        // is not tracked either.
        if (trackPage.isNotEmpty() && !isHidden) {
            RelationLiteTracker.pageView(trackPage)
        }
    }

    override fun onPause() {
        super.onPause()
        // Example: resumed at 10000 ms and paused at 13500 ms sends a stay time of 3500. The
        // restamp after the check keeps the timestamp non-zero even when the report is skipped.
        if (pageViewTimestamp > 0 && trackPage.isNotEmpty() && !isHidden) {
            val stayTime = TapTime.currentTimeInMillis - pageViewTimestamp
            RelationLiteTracker.pageTime(trackPage, stayTime)
        }
        pageViewTimestamp = TapTime.currentTimeInMillis
    }

    /**
     * 注册观察者（子类可重写）
     */
    open fun registerObservers() {
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val params = window.attributes
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawableResource(android.R.color.transparent)
                // Any override returning 0 or less selects the default: WRAP_CONTENT height and
                // MATCH_PARENT width. Each override is called twice, so it should return the same
                // value both times.
                params.height = if (overrideDialogHeight() > 0) overrideDialogHeight() else WindowManager.LayoutParams.WRAP_CONTENT
                params.width = if (overrideDialogWidth() > 0) overrideDialogWidth() else WindowManager.LayoutParams.MATCH_PARENT
                window.attributes = params
            }
        }
    }

    open fun overrideDialogWidth(): Int = 0

    open fun overrideDialogHeight(): Int = 0

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelled together with the view, which stops any IO work still tied to this dialog.
        lifecycleScope.cancel()
    }
}
