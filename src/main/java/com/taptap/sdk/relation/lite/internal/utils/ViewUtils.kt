/*
 * Enlarges a view's tappable area without changing its layout. It posts to the parent, grows the
 * view's hit rectangle outward by the given pixel amounts, and installs the result as the parent's
 * TouchDelegate.
 */
package com.taptap.sdk.relation.lite.internal.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

internal object ViewUtils {

    /**
     * 扩大当前View的可点击区域,通过父View的 [View.post] 异步为父View设置 [TouchDelegate]
     * @param left 左侧扩展的像素值
     * @param top 顶部扩展的像素值
     * @param right 右侧扩展的像素值
     * @param bottom 底部扩展的像素值
     */
    fun View.expandTouchArea(left: Int, top: Int, right: Int, bottom: Int) {
        (parent as? ViewGroup)?.post {
            val delegateArea = Rect()
            getHitRect(delegateArea)
            // The hit rect is in the parent's coordinates, so subtracting from left/top and adding
            // to right/bottom grows the area outward. For example, (10,10,50,50) expanded by 5 on
            // all sides becomes (5,5,55,55).
            delegateArea.left -= left
            delegateArea.top -= top
            delegateArea.right += right
            delegateArea.bottom += bottom
            val touchDelegate = TouchDelegate(delegateArea, this)
            (parent as? View)?.touchDelegate = touchDelegate
        }
    }

}
