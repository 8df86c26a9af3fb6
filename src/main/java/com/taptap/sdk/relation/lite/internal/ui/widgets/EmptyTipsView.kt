/*
 * A placeholder panel shown when the friend list, the search results or the friend-application
 * list is empty. Orientation is read once at construction to size the icon and text. setTipsType
 * picks the wording and which parts are visible, while show, hide and onResume control visibility
 * and tracking. For type 1, a view event is tracked on showing and on resume. In that case the
 * button logs a click and then opens the add-friend target, passing the same fresh session id to
 * both calls.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.extensions.goTapTap

internal class EmptyTipsView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {
    /**
     * Guards show and hide, so repeated calls neither toggle visibility again nor log a second
     * view event.
     */
    private var isShowing = false
    /**
     * The views are looked up lazily, so they resolve only after init has inflated the layout into
     * this frame.
     */
    private val tipsIcon: ImageView by lazy {
        findViewById(R.id.empty_tips_icon)
    }
    private val tipsTitle: TextView by lazy {
        findViewById(R.id.empty_tips_title)
    }
    private val tipsContent: TextView by lazy {
        findViewById(R.id.empty_tips_content)
    }
    private val goTapButton: TextView by lazy {
        findViewById(R.id.empty_tips_go_tap_button)
    }

    // 1: no friends, 2: no search results, 3: no friend applications
    private var currentTipsType = 1

    init {
        inflate(context, R.layout.relation_lite_view_empty_tips, this)
        // Landscape gets an icon half the portrait size (100 by 80 against 200 by 160) and smaller
        // text sizes for the title, content and button.
        if (isLandscape()) {
            tipsIcon.layoutParams = tipsIcon.layoutParams.apply {
                width = 100f.toPx()
                height = 80f.toPx()
            }
            tipsTitle.textSize = 14f
            tipsContent.textSize = 10f
            goTapButton.textSize = 12f
        } else {
            tipsIcon.layoutParams = tipsIcon.layoutParams.apply {
                width = 200f.toPx()
                height = 160f.toPx()
            }
            tipsTitle.textSize = 16f
            tipsContent.textSize = 14f
            goTapButton.textSize = 14f
        }
    }

    fun onResume() {
        // Logs only when the panel is visible and in the no-friends state. Resuming a screen that
        // shows the search or application tips logs nothing.
        if (visibility == VISIBLE && currentTipsType == 1) {
            RelationLiteTracker.view(
                "friend_and_message_list", "add_friends"
            )
        }
    }

    fun show() {
        // Because of this early return, calling show while already showing does not repeat the
        // view event; onResume covers returning to the screen.
        if (isShowing) return
        isShowing = true
        visible()
        if (currentTipsType == 1) {
            RelationLiteTracker.view(
                "friend_and_message_list", "add_friends"
            )
        }
    }

    fun hide() {
        if (!isShowing) return
        isShowing = false
        gone()
    }

    /**
     * Call this before show, since show reads the type to decide whether to log. Type 1 makes the
     * title and button visible again after type 2 or 3 hid them. Any other value only records the
     * type and leaves the texts as they were.
     */
    fun setTipsType(type: Int) {
        currentTipsType = type
        when (type) {
            1 -> {
                tipsContent.text = "在 TapTap 互相关注即可成为好友。"
                tipsTitle.text = "你还没有好友"
                goTapButton.text = "去 TapTap 加好友"
                tipsTitle.visible()
                goTapButton.visible()
                goTapButton.setOnClickListener {
                    // A new session id is made on each click, and the same value is passed to both
                    // the click event and goTapTap.
                    val sessionId = generateSessionId()
                    RelationLiteTracker.click(
                        "friend_and_message_list",
                        "add_friends",
                        extraMap = mutableMapOf(Pair("session_id", sessionId))
                    )
                    goTapTap(targetUri = TapRelationLiteInternal.goTapAddFriendUri, sessionId = sessionId)
                }

            }
            2 -> {
                tipsTitle.gone()
                goTapButton.gone()
                tipsContent.text = "没有找到相关用户"
            }
            3 -> {
                tipsTitle.gone()
                goTapButton.gone()
                tipsContent.text = "还没有好友申请"
            }
            else -> {

            }
        }


    }

}
