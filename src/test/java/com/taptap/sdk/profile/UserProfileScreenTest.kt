/*
 * Drives the profile screen that TapTapProfile.showProfile opens, against ServerStandIn and
 * RelationStore. The signed-in user views a fan, follows back, unfollows through the confirm
 * dialog, follows again and sends a game invite. Results are not ready right after a click, so
 * every click is followed by Screens.waitFor until the store and the screen both show the change.
 */
package com.taptap.sdk.profile

import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.TapTapProfile
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.relation.lite.ui.Screens
import com.taptap.sdk.standin.RelationStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {

    @Test
    fun showProfileListsTheItemsWhoseFollowUnfollowAndInviteWork() {
        val id = Screens.start()
        // 45 * 60_000 = 2,700,000 ms played, shown below in minutes as 45; 2 of 5 achievements are
        // shown as 2/5.
        val (me, fan, mine, theirs) = Screens.signInWithAFan(id, 45 * 60_000L, 2, 5)
        TapTapProfile.showProfile("", fan.unionId!!)
        val card = Screens.open(UserProfileActivity::class.java)
        val rows = card.findViewById<RecyclerView>(R.id.user_profile_rv)
        fun text(id: Int) = card.findViewById<TextView>(id)?.text?.toString()
        // Waits for the four items whose header, duration, achievement and follow texts are
        // checked next.
        Screens.waitFor("the items") { rows.adapter?.itemCount == 4 }
        assertEquals(listOf("fan", "已玩 45 分钟", "2/5", "关注"), listOf(
            text(R.id.item_user_profile_header_username), text(R.id.item_user_profile_game_duration_value),
            text(R.id.item_user_profile_achievement_value_text), text(R.id.item_user_profile_follow_btn)
        ))

        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        // The unfollow container exists only while following, so finding it shows the screen has
        // switched over.
        Screens.waitFor("the follow") { RelationStore.isFollowing(mine, theirs) && card.findViewById<View>(R.id.profile_unfollow_container) != null }

        card.findViewById<View>(R.id.profile_unfollow_container).performClick()
        // A lambda, so each poll looks the fragment up again until the dialog has been added.
        val dialog = { card.fragmentManager.findFragmentByTag("CommonDialogFragment") as DialogFragment? }
        Screens.waitFor("the dialog") { dialog()?.dialog != null }
        dialog()!!.dialog.findViewById<View>(R.id.support_unfollow_confirm).performClick()
        // After unfollowing, the button reads the same follow label as before the first follow.
        Screens.waitFor("the unfollow") { !RelationStore.isFollowing(mine, theirs) && text(R.id.item_user_profile_follow_btn) == "关注" }

        card.findViewById<View>(R.id.item_user_profile_follow_btn).performClick()
        Screens.waitFor("the second follow") { card.findViewById<View>(R.id.profile_invite_container) != null }
        card.findViewById<View>(R.id.profile_invite_container).performClick()
        // Sending the invite finishes the screen, so both conditions together mark the end of the
        // step.
        Screens.waitFor("the invite") { theirs.inviteLinks.isNotEmpty() && card.isFinishing }
        // The expected scheme is tds followed by the client id c$id that Screens.start gave
        // TapTapKit, and the query carries the ids of the signed-in user.
        assertEquals("tdsc$id://invite_game?open_id=${me.openId}&union_id=${me.unionId}", theirs.inviteLinks.single())
    }
}
