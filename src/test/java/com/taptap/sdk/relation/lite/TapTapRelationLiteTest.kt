/*
 * Exercises the TapTapRelationLite API against ServerStandIn and RelationStore: sign-in gating,
 * invites delivered as links, the three paged lists, a retry after a timestamp refusal,
 * relationship sync, and the engine bridge's JSON answers. Before each test the server is started,
 * TapTapKit is initialized under a client id built from a random id, me and friend follow each
 * other, and me signs in. Callback-style calls are made blocking by completing a CompletableFuture
 * and waiting on it. list reduces any of the three list callbacks to open ids plus the next page
 * token, and bridge parses one bridge answer as JSON.
 */
package com.taptap.sdk.relation.lite

import android.app.Activity
import android.net.Uri
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.model.Extra
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserItem
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.unity.BridgeRelationLiteServiceImpl
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.standin.RelationStore
import com.taptap.sdk.standin.ServerStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TapTapRelationLiteTest {

    /**
     * Eight characters of a random UUID, folded into the account ids and the client id so every
     * test instance has its own.
     */
    private val id = UUID.randomUUID().toString().take(8)
    /**
     * For example, name me with id 1a2b3c4d gives open_me1a2b3c4d and union_me1a2b3c4d, with an
     * empty avatar.
     */
    private fun account(name: String) = TapTapAccount("open_$name$id", "union_$name$id", name, "")
    private val me = account("me")
    private val friend = account("friend")
    /**
     * Result codes heard by resultCallback, in the order they arrive.
     */
    private val codes = mutableListOf<Int>()
    private val resultCallback = object : TapTapRelationLiteCallback {
        override fun onRelationLiteResult(code: Int) { codes += code }
    }

    @Before
    fun setUp() {
        ServerStandIn.start()
        TapTapKit.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("c$id", "token", 0))
        TapRelationLiteInternal.onInit()
        TapTapRelationLite.registerRelationLiteCallback(resultCallback)
        // The mutual follows make friend the only entry in me's friends list, as the tests below
        // expect.
        RelationStore.run { follow(user(me), user(friend)); follow(user(friend), user(me)) }
        signIn(me)
    }

    @After
    fun tearDown() {
        TapTapRelationLite.unregisterRelationLiteCallback(resultCallback)
        // pageSize lives on RelationStore and is shared by all tests, so a test that lowers it is
        // put back to 20 here.
        RelationStore.pageSize = 20
    }

    private fun signIn(account: TapTapAccount) {
        // Nothing waits for the login callback, so the tests rely on me being signed in as soon as
        // loginWithScopes returns.
        TapTapLogin.deviceAccount = account
        TapTapLogin.loginWithScopes(Robolectric.buildActivity(Activity::class.java).get(), arrayOf("user_friends"),
            object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {}
                override fun onFail(exception: TapTapException) {}
            })
    }

    /**
     * Hands a new future to start and blocks on it for up to 10 seconds; a failure is rethrown as
     * ExecutionException and a timeout as TimeoutException, and either one fails the test.
     */
    private fun <T> await(start: (CompletableFuture<T>) -> Unit): T =
        CompletableFuture<T>().also(start).get(10, TimeUnit.SECONDS)

    private fun <T> callback(future: CompletableFuture<T>) = object : TapTapCallback<T> {
        override fun onSuccess(result: T) { future.complete(result) }
        override fun onFail(exception: TapTapException) { future.completeExceptionally(exception) }
    }

    /** A list as (open ids, next page token). */
    private fun list(get: (String, TapTapRelationRequestCallback) -> Unit, token: String = "") =
        await<Pair<List<String>, String>> { f ->
            get(token, object : TapTapRelationRequestCallback() {
                // Users are reduced to open ids so pages can be compared directly with the
                // accounts' ids, in order.
                fun done(users: List<RelationLiteUserItem>, next: String) = f.complete(users.map { it.openId } to next)
                // let {} drops the Boolean that complete returns, so the override returns Unit.
                override fun onFriendsListResult(friendsList: List<RelationLiteUserItem>, nextPageToken: String) = done(friendsList, nextPageToken).let {}
                override fun onFollowingListResult(followingList: List<RelationLiteUserItem>, nextPageToken: String) = done(followingList, nextPageToken).let {}
                override fun onFansListResult(fansList: List<RelationLiteUserItem>, nextPageToken: String) = done(fansList, nextPageToken).let {}
                // The error code becomes the exception's message, so it shows in the failure the
                // await raises.
                override fun onRequestError(errorCode: Int, errorMessage: String?) { f.completeExceptionally(Exception("$errorCode")) }
            })
        }

    /**
     * Waits for the bridge's single string answer and parses it; an answer that is not a JSON
     * object throws JSONException.
     */
    private fun bridge(call: (EngineBridgeCallback) -> Unit): JSONObject =
        JSONObject(await<String> { f -> call(object : EngineBridgeCallback { override fun onResult(result: String) { f.complete(result) } }) })

    @Test
    fun notSignedInGives700001AndNoScreen() {
        // codes is read right after these calls with no waiting, so each call must report 700001
        // before it returns.
        TapTapLogin.logout()
        TapTapRelationLite.inviteTeam("room1")
        TapTapRelationLite.inviteGame()
        TapTapRelationLite.showTapUserProfile(friend.openId!!, "")
        assertEquals(listOf(700001, 700001, 700001), codes)
        // No intent was queued, so none of the three calls started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun inviteSentByAFriendReachesTheInviteCallbacksThroughOpenUrl() {
        val received = mutableListOf<String>()
        val invites = object : TapTapRelationLiteInviteCallback {
            override fun onGameInviteReceived(openId: String, unionId: String) { received += "game $openId $unionId" }
            override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) { received += "team $openId $teamId" }
        }
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        // me's id in the store, which the friend targets with both invites.
        val myId = RelationStore.user(me).sdkUserId
        // friend signs in so both invites go out from friend to me.
        signIn(friend)
        // The game invite goes through the service, and the team invite goes through
        // sendSharingMessage below with room-7 in the message's Extra.
        ServiceManagerComponent.injectOrNull<RelationLiteService>()!!.inviteGame(myId)
        val message = Json.encodeToString(MessageSharingReq(MessageParams("team_invite", extra = Extra("room-7"))))
        await<SendSharingMessageResult> {
            RelationLiteRepository.sendSharingMessage(MessageShareRequest(myId, "user", "", message, "s$id"), callback(it))
        }
        val links = RelationStore.user(me).inviteLinks
        // Polls for both links up to 100 times 50 ms, about 5 seconds; the loop never fails by
        // itself, and the indexing and asserts after it do.
        for (i in 0 until 100) if (links.size < 2) Thread.sleep(50)
        // me signs in again so openUrl handles the links as the receiver.
        signIn(me)
        // Replacing tdsc with tdsother turns a scheme such as tdsc1a2b3c4d into tdsother1a2b3c4d,
        // which openUrl rejects, and no invite callback fires for it.
        assertFalse(TapTapRelationLite.openUrl(Uri.parse(links[0].replace("tdsc", "tdsother"))))
        // sortedBy puts false before true, so the game link is opened before the team link, which
        // fixes the order in received.
        links.sortedBy { it.contains("team") }.forEach { assertTrue(TapTapRelationLite.openUrl(Uri.parse(it))) }
        TapTapRelationLite.unregisterRelationLiteInviteCallback(invites)
        // The team entry carries room-7, which came from the shared message's Extra.
        assertEquals(listOf("game ${friend.openId} ${friend.unionId}", "team ${friend.openId} room-7"), received)
    }

    @Test
    fun theThreeListsAnswerFromTheStandIn() {
        val fan = account("fan")
        val followed = account("followed")
        val second = account("second")
        RelationStore.run {
            follow(user(fan), user(me)); follow(user(me), user(followed))
            follow(user(me), user(second)); follow(user(second), user(me))
        }
        // With one user per page, the two friends, friend and second, fall on separate pages; the
        // first page's token fetches the second, and an empty token marks the last page.
        RelationStore.pageSize = 1
        val first = list(TapTapRelationLite::getFriendsList)
        assertEquals(listOf(friend.openId), first.first)
        assertEquals(listOf(second.openId) to "", list(TapTapRelationLite::getFriendsList, first.second))
        RelationStore.pageSize = 20
        // Everyone me follows, listed in the order the follows were made: friend in setUp, then
        // followed, then second.
        assertEquals(listOf(friend.openId, followed.openId, second.openId), list(TapTapRelationLite::getFollowingList).first)
        // Fans in the order they followed me: friend, fan and then second.
        assertEquals(listOf(friend.openId, fan.openId, second.openId), list(TapTapRelationLite::getFansList).first)
    }

    @Test
    fun aRequestRefusedForItsTimestampIsRetriedOnTheServersClock() {
        // An hour of skew gets the first request refused for its timestamp, and the list still
        // answering shows the client retried on the server's clock.
        ServerStandIn.clockOffsetMillis = 3_600_000
        try {
            assertEquals(listOf(friend.openId), list(TapTapRelationLite::getFriendsList).first)
        } finally {
            // Without this reset and resync, later tests would start with an SDK clock an hour
            // off.
            ServerStandIn.clockOffsetMillis = 0
            TapTime.syncServerTime(ServerStandIn.now)
        }
    }

    @Test
    fun syncAnswersFromTheStandIn() {
        val synced = await<String> { f ->
            TapTapRelationLite.syncRelationshipWithOpenId(1, "Me", "Friend", friend.openId!!, object : TapTapRelationRequestCallback() {
                override fun onSyncRelationshipSuccess(openId: String, unionId: String) { f.complete(openId) }
            })
        }
        assertEquals(friend.openId, synced)
        // The relation stored on the server for me and friend records action 1.
        assertEquals(1, RelationStore.gameRelation(RelationStore.user(me), friend.openId!!)?.get("action").toString().toInt())
        val failed = await<String?> { f ->
            TapTapRelationLite.syncRelationshipWithUnionId(1, "Me", "Nobody", "union_nobody", object : TapTapRelationRequestCallback() {
                // An unknown union id fails, and the server's message reaches
                // onSyncRelationshipFail.
                override fun onSyncRelationshipFail(errorMessage: String?, openId: String, unionId: String) { f.complete(errorMessage) }
            })
        }
        assertEquals("friend not found", failed)
    }

    @Test
    fun engineBridgeAnswersWithJson() {
        // Each bridge call answers with one JSON string: success 0 with its data, or -1 with an
        // error message.
        val bridge = BridgeRelationLiteServiceImpl()
        val friends = bridge { bridge.getFriendsList("", it) }
        assertEquals(0, friends.getInt("success"))
        // friends_list holds a JSON array encoded as a string, hence the second parse.
        assertEquals(friend.openId, org.json.JSONArray(friends.getString("friends_list")).getJSONObject(0).getString("open_id"))
        val synced = bridge { bridge.syncRelationshipWithUnionId(1, "Me", "Friend", friend.unionId!!, it) }
        // The answer is compared as text, so both the set of keys and their order are fixed.
        assertEquals("{\"success\":0,\"union_id\":\"${friend.unionId}\"}", synced.toString())
        val invite = bridge {
            bridge.registerRelationLiteInviteCallback(it)
            // The query is given o+1, and the assert below expects the open id reported as o+1,
            // plus sign kept.
            TapTapRelationLite.openUrl(Uri.parse("tdsc$id://invite_team?open_id=o+1&union_id=u&team_id=t1"))
        }
        bridge.unregisterRelationLiteInviteCallback()
        assertEquals("invite_team o+1 u t1", listOf("invite_type", "open_id", "union_id", "team_id").joinToString(" ") { invite.getString(it) })
        TapTapLogin.logout()
        // The list's own answer is ignored here; what matters is the code the relation callback
        // sends through the bridge.
        val result = bridge { bridge.registerRelationLiteCallback(it); bridge.getFansList("", object : EngineBridgeCallback { override fun onResult(result: String) {} }) }
        bridge.unregisterRelationLiteCallback()
        // The code arrives as a string under relation_lite_result_code.
        assertEquals("700001", result.getString("relation_lite_result_code"))
        // The same call signed out answers success -1 with the not login message.
        assertEquals("{\"success\":-1,\"error_message\":\"not login\"}", bridge { bridge.getFansList("", it) }.toString())
    }
}
