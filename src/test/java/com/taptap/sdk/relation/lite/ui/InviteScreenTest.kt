/*
 * Drives the invite picker end to end in landscape and in portrait. Eleven mutual friends and
 * pages of six make the list load a second page. pickAndSend loads both pages, searches and picks
 * one friend, picks eight more until the nine-friend limit refuses one, sends, and returns the
 * links the chosen friends got. The landscape test also recreates its activity before picking.
 */
package com.taptap.sdk.relation.lite.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.RelationDialogActivity
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import com.taptap.sdk.standin.RelationStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteScreenTest {

    private lateinit var id: String
    private lateinit var me: TapTapAccount
    private lateinit var friends: List<TapTapAccount>

    @Before
    fun setUp() {
        id = Screens.start()
        me = Screens.account("me", id)
        // friend1 to friend11, each following me back, so all eleven are friends.
        friends = (1..11).map { Screens.account("friend$it", id) }
        // Six per page: the first page shows 6 of the 11 friends and the second page adds the
        // other 5.
        RelationStore.pageSize = 6
        RelationStore.run { friends.forEach { follow(user(me), user(it)); follow(user(it), user(me)) } }
        Screens.signIn(me)
    }

    @After
    fun tearDown() {
        RelationStore.pageSize = 20
    }

    /** Lists, pages, searches, picks up to 9 and sends; returns the invite links that reached the friends. */
    private fun pickAndSend(activity: Activity, listId: Int, searchId: Int, sendId: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(listId)
        Screens.waitFor("the first page") { list.adapter?.itemCount == 6 }
        // The scroll is clamped at the end of the list, so this reaches the last row, after which
        // the second page is expected to load.
        list.scrollBy(0, 10_000)
        Screens.waitFor("the second page") { list.adapter?.itemCount == 11 }
        val search = activity.findViewById<View>(searchId).findViewById<EditText>(R.id.search_widget_edit)
        search.setText("friend11")
        Screens.waitFor("the search result") { list.adapter?.itemCount == 1 }
        // Clicking the only result picks friend11 and clears the search.
        list.getChildAt(0).performClick()
        Screens.waitFor("the whole list back") { list.adapter?.itemCount == 11 }
        // Rows 0 to 8 are friend1 to friend9; with friend11 already picked, friend1 to friend8
        // bring the count to nine, and the click on friend9 would make ten.
        for (i in 0 until 9) {
            list.getChildAt(i).performClick()
            // Idles after each click so the selection and any toast are handled before the next
            // click.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("最多选择9位好友", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(sendId).performClick()
        // friend1 to friend8 from the loop plus friend11 from the search.
        val invited = friends.take(8) + friends.last()
        Screens.waitFor("the invites") { invited.all { RelationStore.user(it).inviteLinks.isNotEmpty() } }
        Screens.waitFor("the screen to close") { activity.isFinishing }
        // friends[8] is friend9, the refused pick, so it must not get an invite.
        assertTrue(friends[8].let { RelationStore.user(it).inviteLinks.isEmpty() })
        // single() also checks that each invited friend got exactly one link.
        return invited.map { RelationStore.user(it).inviteLinks.single() }
    }

    @Test
    fun inviteGameInLandscape() {
        // The +land qualifier makes the activity below start in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        TapTapRelationLite.inviteGame()
        val controller = Screens.controller(RelationDialogActivity::class.java)
        val list = controller.get().findViewById<RecyclerView>(R.id.landscape_lite_invite_list_rv)
        Screens.waitFor("the first page") { list.adapter?.itemCount == 6 }
        // Recreated, as after a configuration change: one list, loaded again from the first page.
        val activity = controller.recreate().get()
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.landscape_dialog_container).childCount)
        val links = pickAndSend(activity, R.id.landscape_lite_invite_list_rv, R.id.landscape_lite_invite_list_search,
            R.id.landscape_lite_invite_send_button)
        // Every link is the game invite carrying me's ids.
        assertTrue(links.all { it == "tdsc$id://invite_game?open_id=open_me$id&union_id=union_me$id" })
    }

    @Test
    fun inviteTeamInPortrait() {
        TapTapRelationLite.inviteTeam("room9")
        val activity = Screens.open(PortraitMessengerActivity::class.java)
        // On API 30+ the system bars pad the decor view alone.
        assertEquals(0, activity.findViewById<View>(android.R.id.content).paddingTop)
        val links = pickAndSend(activity, R.id.portrait_invite_list_rv, R.id.portrait_invite_search_widget,
            R.id.portrait_invite_send_button)
        // Team invites end with the team id that was given to inviteTeam.
        assertTrue(links.all { it.startsWith("tdsc$id://invite_team?") && it.endsWith("&team_id=room9") })
    }
}
