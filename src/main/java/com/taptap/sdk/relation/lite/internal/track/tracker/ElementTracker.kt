/*
 * Sends one exposure report for a single View through RelationLiteTracker.view once that View is
 * found on screen. Callers poll checkVisibilityAndReport, which returns true only on the call that
 * sends the report. After that, every call returns false until reset clears both flags.
 */
package com.taptap.sdk.relation.lite.internal.track.tracker

import android.graphics.Rect
import android.view.View

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

/**
 * 通用元素去重曝光埋点工具类，监听 View 是否出现在可视范围内，有效上报一次曝光埋点
 */
class ElementTracker(
    private val element: View,
    private val page: String,
    private val objType: String = "",
    private val ctxMap: Map<String, String> = mutableMapOf(),
    private val extraMap: Map<String, String> = mutableMapOf()
) {

    /**
     * 是否已经上报过曝光
     */
    private var hasReportedExposure = false

    /**
     * 元素是否处于可视状态
     */
    private var isViewVisible = false


    fun checkVisibilityAndReport(): Boolean {
        if (hasReportedExposure) {
            return false
        }
        val visible = isElementVisible()
        // isViewVisible is only set here, together with the report, so the report goes out on the
        // first call that finds the element visible.
        if (visible && !isViewVisible) {
            isViewVisible = true
            reportElementExposure()
            return true
        } else if (!visible && isViewVisible) {
            isViewVisible = false
        }
        return false
    }

    /**
     * 判断元素是否可见
     */
    private fun isElementVisible(): Boolean {
        // A View that is detached, or hidden itself or through an ancestor (isShown), counts as
        // not visible without any measuring.
        if (!element.isAttachedToWindow || !element.isShown) {
            return false
        }
        val rectVisible = Rect()
        val globalVisible = element.getGlobalVisibleRect(rectVisible)
        if (!globalVisible) {
            return false
        }
        // This uses the View's full laid-out size rather than the clipped rectVisible. Any
        // non-zero size with some part on screen passes, while 100x0 gives 0 and fails.
        val visibleArea = element.width * element.height
        return visibleArea > 0
    }

    /**
     * 执行曝光埋点上报
     */
    private fun reportElementExposure() {
        // The flag is set before the tracker call, so a call that throws still blocks a second
        // report.
        hasReportedExposure = true
        RelationLiteTracker.view(
            page,
            objType,
            ctxMap.toMutableMap(),
            extraMap.toMutableMap()
        )
    }

    /**
     * 重置状态，允许重新上报,可在控件重绑定或复用时调用
     */
    fun reset() {
        hasReportedExposure = false
        isViewVisible = false
    }
}
