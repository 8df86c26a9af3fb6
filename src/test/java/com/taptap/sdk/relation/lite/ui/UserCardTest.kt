/*
 * Tests the user card that TapTapRelationLite.showTapUserProfile opens in RelationDialogActivity.
 * One test runs a full follow, unfollow, follow again and invite round against a fan, polling
 * RelationStore and the views after each click. The other checks that a deleted user's card keeps
 * its close label after a pause and resume.
 */
package com.taptap.sdk.relation.lite.ui

import android.app.DialogFragment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.standin.RelationStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserCardTest {

    @Test
    fun showTapUserProfileShowsTheCardWhoseFollowUnfollowAndInviteWork() {
        val id = Screens.start()
        // 3 * 3,600,000 = 10,800,000 ms played, shown in hours, while the profile screen's 45
        // minutes shows in minutes; 3 of 10 achievements show as 3/10.
        val (me, fan, mine, theirs) = Screens.signInWithAFan(id, 3 * 3_600_000L, 3, 10)
        TapTapRelationLite.showTapUserProfile(fan.openId!!, "")
        val card = Screens.open(RelationDialogActivity::class.java)
        fun text(id: Int) = card.findViewById<TextView>(id).text.toString()
        val follow = card.findViewById<TextView>(R.id.profile_follow_button)
        // Holds the unfollow and invite actions; it is visible only while following.
        val actions = card.findViewById<View>(R.id.profile_user_action_container)
        Screens.waitFor("the card") { text(R.id.profile_user_name) == "fan" && follow.text == "关注" }
        assertEquals("已玩 3 小时", text(R.id.profile_user_info_game_duration))
        assertEquals("3/10", text(R.id.profile_user_info_achievement_text))

        follow.performClick()
        Screens.waitFor("the follow") { RelationStore.isFollowing(mine, theirs) && actions.visibility == View.VISIBLE }

        card.findViewById<View>(R.id.profile_unfollow_container).performClick()
        // The confirm dialog is added under an empty tag, so it is looked up by the empty string.
        Screens.waitFor("the dialog") { card.fragmentManager.findFragmentByTag("") != null }
        (card.fragmentManager.findFragmentByTag("") as DialogFragment).dialog.findViewById<View>(R.id.unfollow_confirm_ok).performClick()
        // After unfollowing, the follow button is shown again and the actions are gone.
        Screens.waitFor("the unfollow") { !RelationStore.isFollowing(mine, theirs) && follow.isShown && actions.visibility == View.GONE }

        follow.performClick()
        Screens.waitFor("the second follow") { RelationStore.isFollowing(mine, theirs) && actions.isShown }
        card.findViewById<View>(R.id.profile_invite_container).performClick()
        Screens.waitFor("the invite") { theirs.inviteLinks.isNotEmpty() && card.isFinishing }
        assertEquals("tdsc$id://invite_game?open_id=${me.openId}&union_id=${me.unionId}", theirs.inviteLinks.single())
    }

    @Test
    fun aDeletedUsersCardKeepsItsCloseButtonWhenResumed() {
        // Zero play time and achievements; only the deleted flag matters in this test.
        val (_, fan, _, theirs) = Screens.signInWithAFan(Screens.start(), 0, 0, 0)
        // Set before the card opens, so the card's one button reads the close label instead of
        // follow.
        theirs.deleted = true
        TapTapRelationLite.showTapUserProfile(fan.openId!!, "")
        val card = Screens.controller(RelationDialogActivity::class.java)
        val button = card.get().findViewById<TextView>(R.id.profile_follow_button)
        Screens.waitFor("the card") { button.text == "关闭" }
        // Pauses and resumes, then idles so whatever resume posts runs before the label is read
        // again.
        card.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("关闭", button.text)
    }
}
