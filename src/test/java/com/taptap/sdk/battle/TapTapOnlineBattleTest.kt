/*
 * Drives the TapTapOnlineBattle API under Robolectric against TapOnlineBattleRemote, whose
 * player(...) objects act as other clients in the same rooms. Each request gets a fresh Reply, and
 * call() waits up to five seconds for whichever listener method fires first, casting that result
 * to the type the test expects. Pushes from the server take another path: they go through the
 * registered callback into the events queue, which expect() drains in arrival order. setUp
 * initialises the kit and BattleSDK, runs BattleManager.onInit once per JVM through the companion
 * flag, registers the callback and signs in as alice.
 */
package com.taptap.sdk.battle

import android.app.Activity
import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.internal.BattleSDK
import com.taptap.sdk.battle.model.*
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote.player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class TapTapOnlineBattleTest {

    /** Every request listener at once; each result lands in [results]. */
    private class Reply : ConnectListener, DisconnectListener, CreateRoomListener, MatchRoomListener,
        GetRoomListListener, JoinRoomListener, LeaveRoomListener, UpdatePlayerCustomStatusListener,
        UpdatePlayerCustomPropertiesListener, UpdateRoomPropertiesListener, StartFrameSyncListener,
        SendFrameInputListener, StopFrameSyncListener, KickRoomPlayerListener, SendCustomMessageListener {
        /**
         * The queue is an unbounded blocking queue. A listener called on another thread never
         * waits, and the test thread can poll with a timeout.
         */
        val results = LinkedBlockingQueue<Any>()
        override fun onSuccess(playerId: String) { results += playerId }
        override fun onSuccess(roomInfo: RoomInfo) { results += roomInfo }
        override fun onSuccess(data: RoomListData) { results += data }
        /**
         * Listeners with no payload report the string "ok", which ok() compares against. A request
         * that answered with a player id equal to "ok" would pass as well.
         */
        override fun onSuccess() { results += "ok" }
        override fun onFailure(error: ErrorResponse) { results += error }
    }

    private val events = LinkedBlockingQueue<String>()
    /**
     * onFrameSyncStarted writes this value and the frame-sync test reads it to build two
     * generators. It stays 0 until a sync starts.
     */
    private var seed = 0
    private val callback = object : TapOnlineBattleCallback {
        override fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo) { events += "entered ${playerInfo.id}" }
        override fun onPlayerLeft(roomId: String, roomOwnerId: String, playerId: String) { events += "left $playerId, owner $roomOwnerId" }
        override fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String) { events += "offline $playerId, owner $roomOwnerId" }
        override fun onPlayerKicked(roomId: String, playerId: String) { events += "kicked $playerId" }
        override fun onCustomMessageReceived(playerId: String, msg: String) { events += "$playerId says $msg" }
        override fun onPlayerCustomStatusChanged(playerId: String, status: Int) { events += "status $playerId $status" }
        override fun onPlayerCustomPropertiesChanged(playerId: String, properties: String) { events += "properties $playerId $properties" }
        override fun onDisconnected(code: Int, msg: String) { events += "disconnected $code" }
        override fun onBattleServiceError() { events += "service error" }
        override fun onRoomPropertiesChanged(id: String, name: String, customProperties: String) { events += "room $name $customProperties" }
        // seed is assigned before the event is queued, so the queue hand-off makes the write
        // visible to the test thread once expect("sync 1") has taken the event.
        override fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) { seed = frameSyncInfo.seed; events += "sync ${frameSyncInfo.frameSyncId}" }
        override fun onFrameReceived(frameData: FrameData) {
            // A frame carrying several inputs yields one event per input, in the frame's order, so
            // expect() checks them one at a time.
            frameData.inputs.forEach { events += "input ${it.playerId}=${it.data}" }
        }
        override fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) { events += "stopped $frameSyncId" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> call(request: (Reply) -> Unit): T = Reply().also(request).results.poll(5, SECONDS) as T

    /**
     * Passes only when the request answered through the no-argument onSuccess.
     */
    private fun ok(request: (Reply) -> Unit) = assertEquals("ok", call(request))

    /**
     * Events must be expected in the order the server sends them. A missing event becomes null
     * after five seconds and fails the comparison.
     */
    private fun expect(event: String) = assertEquals(event, events.poll(5, SECONDS))

    private fun signIn() {
        // Sets the account the login call will produce, then logs in with a throwaway activity.
        // Both callbacks are empty, so nothing here waits for the login to finish.
        TapTapLogin.deviceAccount = TapTapAccount("alice", "u-alice", "Alice", null)
        TapTapLogin.loginWithScopes(Robolectric.buildActivity(Activity::class.java).get(), arrayOf("public_profile"),
            object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {}
                override fun onFail(exception: TapTapException) {}
            })
    }

    @Before
    fun setUp() {
        TapTapKit.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client", "token", 0))
        BattleSDK.initialize(RuntimeEnvironment.getApplication())
        // started lives in the companion object, so onInit runs once for the whole class even
        // though JUnit creates a new instance for each test.
        if (!started) BattleManager.onInit().also { started = true }
        TapTapOnlineBattle.registerOnlineBattleCallback(callback)
        signIn()
    }

    @After
    fun tearDown() = TapTapOnlineBattle.unRegisterOnlineBattleCallback(callback)

    @Test
    fun connectsOnSignInThenListsCreatesAndMatches() {
        TapTapLogin.logout()
        // While logged out, getRoomList fails with ERROR_NOT_LOGIN, delivered through onFailure as
        // an ErrorResponse.
        assertEquals(ErrorCode.ERROR_NOT_LOGIN.code, call<ErrorResponse> { TapTapOnlineBattle.getRoomList("t-list", 0, 2, it) }.code)
        signIn() // connects by itself, so the server answers the list
        listOf("p1", "p2", "p3").forEach { player(it).createRoom(RoomConfig(4, "t-list", name = it)) }
        // Offset 1 with limit 1 over the rooms p1, p2 and p3 of type t-list returns only p2.
        // hasMore is true because p3 remains.
        val page = call<RoomListData> { TapTapOnlineBattle.getRoomList("t-list", 1, 1, it) }
        assertEquals(listOf("p2") to true, page.rooms.map { it.name } to page.hasMore)
        // connect answers through onSuccess(String) with the signed-in player id.
        assertEquals("alice", call { TapTapOnlineBattle.connect(it) })

        val config = RoomConfig(4, "t-create", emptyMap(), "Alice's", "{\"v\":1}")
        val room = call<RoomInfo> { TapTapOnlineBattle.createRoom(CreateRoomConfig(config, PlayerConfig()), it) }
        assertEquals(listOf("alice", "t-create", 4, "{\"v\":1}"), listOf(room.ownerId, room.type, room.maxPlayerCount, room.customProperties))
        ok { TapTapOnlineBattle.leaveRoom(it) }

        val duel = RoomConfig(2, "t-match", mapOf("mode" to "duel"))
        // bob starts matching first, so alice's match with the same two-seat config and mode lands
        // in bob's room, with bob listed ahead of alice.
        val bob = player("bob").apply { matchRoom(duel) }
        val matched = call<RoomInfo> { TapTapOnlineBattle.matchRoom(MatchRoomConfig(duel, PlayerConfig()), it) }
        assertEquals(bob.roomId to listOf("bob", "alice"), matched.id to matched.players.map { it.id })
        ok { TapTapOnlineBattle.leaveRoom(it) }
    }

    @Test
    fun otherPlayersActionsReachTheCallbackAndRefusalsTheListener() {
        val (bob, carol) = player("bob2") to player("carol")
        val room = bob.createRoom(RoomConfig(3, "t-room"))
        assertEquals("bob2", call<RoomInfo> { TapTapOnlineBattle.joinRoom(room, PlayerConfig(), it) }.ownerId)
        // A second join from a player already in the room is refused with ALREADY_IN_ROOM,
        // reported on the listener rather than the callback.
        val refused = call<ErrorResponse> { TapTapOnlineBattle.joinRoom(room, PlayerConfig(), it) }
        assertEquals(TapOnlineBattleRemote.ALREADY_IN_ROOM, refused.code)

        carol.joinRoom(room)
        expect("entered carol")
        // A message addressed to alice reaches her callback as "<sender> says <msg>". The opposite
        // direction is checked afterwards through carol.messages.
        bob.sendCustomMessage("hi", 1, listOf("alice"))
        expect("bob2 says hi")
        ok { TapTapOnlineBattle.sendCustomMessage("hello", 1, listOf("carol"), it) }
        assertEquals(listOf("alice" to "hello"), carol.messages)
        carol.updateCustomStatus(2)
        expect("status carol 2")
        carol.updateCustomProperties("{\"hand\":2}")
        expect("properties carol {\"hand\":2}")
        bob.updateRoomProperties("Renamed", "{}")
        expect("room Renamed {}")
        bob.leaveRoom()
        // When the owner bob2 leaves, the left event names alice as the new owner. That is why the
        // room and kick calls below succeed for her.
        expect("left bob2, owner alice")

        ok { TapTapOnlineBattle.updateRoomProperties("Mine", "{}", it) }
        ok { TapTapOnlineBattle.updatePlayerCustomStatus(1, it) }
        ok { TapTapOnlineBattle.updatePlayerCustomProperties("{\"hand\":3}", it) }
        ok { TapTapOnlineBattle.kickRoomPlayer("carol", it) }
        expect("kicked carol")
        // dave joins and then drops offline, so the entered event comes first and the offline
        // event second.
        player("dave").apply { joinRoom(room) }.goOffline()
        expect("entered dave")
        expect("offline dave, owner alice")

        ok { TapTapOnlineBattle.leaveRoom(it) }
        val erin = player("erin")
        call<RoomInfo> { TapTapOnlineBattle.joinRoom(erin.createRoom(RoomConfig(2, "t-room")), PlayerConfig(), it) }
        // erin owns this room, so her kick removes alice, and alice hears of it only through
        // onPlayerKicked.
        erin.kick("alice")
        expect("kicked alice")

        TapOnlineBattleRemote.failService()
        expect("service error")
        // Once the server drops this client with SIGNED_IN_ELSEWHERE, requests fail with
        // NOT_CONNECTED until connect is called again.
        player("alice").connect() // from another client: the server drops this one
        expect("disconnected ${TapOnlineBattleRemote.SIGNED_IN_ELSEWHERE}")
        assertEquals(TapOnlineBattleRemote.NOT_CONNECTED, call<ErrorResponse> { TapTapOnlineBattle.leaveRoom(it) }.code)
        assertEquals("alice", call { TapTapOnlineBattle.connect(it) })
        ok { TapTapOnlineBattle.disconnect(it) }
        // A second disconnect in a row still answers ok, and requests afterwards fail with
        // NOT_CONNECTED.
        ok { TapTapOnlineBattle.disconnect(it) }
        assertEquals(TapOnlineBattleRemote.NOT_CONNECTED, call<ErrorResponse> { TapTapOnlineBattle.leaveRoom(it) }.code)
    }

    @Test
    @Suppress("DEPRECATION")
    fun frameSyncDeliversFramesAndASharedSeed() {
        val room = call<RoomInfo> { TapTapOnlineBattle.createRoom(CreateRoomConfig(RoomConfig(2, "t-sync"), PlayerConfig()), it) }
        val bob = player("bob3").apply { joinRoom(room.id) }
        expect("entered bob3")
        ok { TapTapOnlineBattle.startFrameSync(it) }
        // The first sync in this room has frameSyncId 1, which the stop event below repeats.
        expect("sync 1")
        ok { TapTapOnlineBattle.sendFrameInput("a1", it) }
        // alice's own input comes back to her inside a frame, just as bob3's does.
        expect("input alice=a1")
        bob.sendFrameInput("b1")
        expect("input bob3=b1")

        // Two generators built from the same seed must yield the same first three values. use
        // closes each generator after its values are drawn.
        val mine = TapTapOnlineBattle.createRandomGenerator(seed).use { g -> List(3) { g.randomInt() } }
        val theirs = TapTapOnlineBattle.createRandomGenerator(seed).use { g -> List(3) { g.randomInt() } }
        assertEquals(mine, theirs)
        // Rules out a generator that only ever returns zeros.
        assertNotEquals(listOf(0, 0, 0), mine)

        ok { TapTapOnlineBattle.stopFrameSync(it) }
        expect("stopped 1")
        ok { TapTapOnlineBattle.leaveRoom(it) }
    }

    companion object {
        private var started = false
    }
}
