/*
 * Tracks a page for analytics: it sends a page_view event when the page is exposed and a pageTime
 * event with the viewing duration when it stops being visible. Visibility means resumed and not
 * hidden, and it is recomputed on resume, pause and hidden changes. Each change to visible starts
 * a timer, and each change to invisible reports the duration. hasExposed allows one page_view per
 * visible session and is cleared after a pageTime is sent. Subclasses supply trackPage, can add
 * context entries and can hook the exposure callbacks.
 */
package com.taptap.sdk.profile.support.internal.base

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.View
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

abstract class BaseProfileFragment : Fragment() {
    // 是否已记录过页面曝光
    private var hasExposed = false

    var isPageVisible: Boolean = false
        private set
    private var pageStartTime: Long = 0L // 页面开始展示的时间
    /**
     * These entries are copied into the context of both the page_view and the pageTime events, so
     * they must be filled before those events fire.
     */
    protected val trackCtxMap = mutableMapOf<String, String>()
    abstract val trackPage: String // 子类必须重写此属性

    /**
     * Cleared on the first change to invisible; it sets is_resume to "0" or "1" and decides
     * whether regaining visibility sends a page_view again.
     */
    private var isFirstShown = true // 是否首次显示

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before onResume, so the first page_view goes out with is_resume "0" before the
        // timer starts.
        recordPageExposure() // 首次曝光
    }

    override fun onResume() {
        super.onResume()
        updateVisibilityState()

    }

    override fun onPause() {
        super.onPause()
        updateVisibilityState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged: hidden = $hidden")
        updateVisibilityState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After onPause the start time is already 0, so the duration is not reported a second time
        // here.
        reportBrowsingDuration()
    }

    private fun updateVisibilityState() {
        // A fragment that is resumed but hidden, such as a background tab, counts as not visible.
        val newVisibilityState = isResumed && !isHidden
        if (isPageVisible != newVisibilityState) {
            isPageVisible = newVisibilityState
            if (isPageVisible) {
                startBrowsingTime()
                if (!isFirstShown) {
                    recordPageExposure() // 重新显示时再次曝光
                }
            } else {
                reportBrowsingDuration()
                // Cleared only after the report, so the first session's pageTime still carries
                // is_resume "0".
                isFirstShown = false
            }
        }
    }


    // 核心方法：记录页面曝光（未曝光时才记录）
    private fun recordPageExposure() {
        if (!hasExposed) {
            hasExposed = true
            if (trackPage.isNotEmpty())
                DefaultTrackEvent.Builder("page_view")
                    .page(trackPage)
                    .apply {
                        trackCtxMap.forEach { (key, value) ->
                            this.putCtx(key, value)
                        }
                        this.putCtx("is_resume", if (isFirstShown) "0" else "1")
                    }
                    .build()
                    .submit()
            onPageExposure() // 支持子类重写额外逻辑
        }
    }

    private fun startBrowsingTime() {
        pageStartTime = System.currentTimeMillis()
    }

    // 页面停止浏览时调用，记录浏览时长
    private fun reportBrowsingDuration() {
        // A start time of 0 means no timer is running, so there is nothing to report.
        if (pageStartTime > 0) {
            val currentTime = System.currentTimeMillis()
            val duration = currentTime - pageStartTime

            // 第二个事件：带浏览时长
            if (trackPage.isNotEmpty()) {
                // 记录页面浏览时长
                DefaultTrackEvent.Builder("pageTime")
                    .page(trackPage)
                    .apply {
                        trackCtxMap.forEach { (key, value) ->
                            this.putCtx(key, value)
                        }
                        this.putArgs("page_duration", duration.toString())
                        this.putCtx("is_resume", if (isFirstShown) "0" else "1")

                    }
                    .build()
                    .submit()

                // 页面浏览和浏览时长，都记录好后，重置曝光记录
                onResetExposure()
                hasExposed = false
            }

            // Reset even when trackPage is empty, so the next visible change starts a fresh timer.
            pageStartTime = 0L // 重置开始时间
        }
    }

    protected open fun onPageExposure() {}

    protected open fun onResetExposure() {}

    fun isPageExposed(): Boolean = hasExposed

    companion object {
        private const val TAG = "BaseProfileFragment"
    }
}
