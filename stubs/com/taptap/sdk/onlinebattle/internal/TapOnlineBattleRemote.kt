// Stand-in for the online battle server and its native client (the "onlinebattle_sdk" bridge), which
// this project can't have: rooms live in memory in this process, every request is answered on a
// server thread through BattleManager's callbacks, and other players are driven through player(id).
package com.taptap.sdk.onlinebattle.internal

import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.model.ErrorResponse
import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.battle.model.PlayerInfo
import com.taptap.sdk.battle.model.PlayerInputInfo
import com.taptap.sdk.battle.model.RoomBasicInfo
import com.taptap.sdk.battle.model.RoomConfig
import com.taptap.sdk.battle.model.RoomInfo
import com.taptap.sdk.battle.model.RoomListData
import com.taptap.sdk.battle.model.SignInRequest
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

object TapOnlineBattleRemote {

    // Codes the client library and the server refuse with.
    const val NOT_INITIALIZED = 1
    const val NOT_CONNECTED = 1001
    const val INVALID_TOKEN = 1002
    const val BAD_REQUEST = 1003
    const val ROOM_NOT_FOUND = 2001
    const val ROOM_FULL = 2002
    const val ALREADY_IN_ROOM = 2003
    const val NOT_IN_ROOM = 2004
    const val NOT_OWNER = 2005
    const val BAD_TARGET = 2006
    const val FRAME_SYNC_RUNNING = 3001
    const val FRAME_SYNC_NOT_RUNNING = 3002

    // Codes the server drops a connection or fails with.
    const val SIGNED_IN_ELSEWHERE = 1004
    const val SERVICE_ERROR = 5001

    /** Milliseconds between two frames of a running frame sync. */
    const val FRAME_MILLIS = 50L

    /** A request that the server refuses. */
    class Refused(val code: Int, message: String) : Exception(message)

    private class Player(val id: String) {
        var room: Room? = null
        var online = true
        var customStatus = 0
        var customProperties = ""
        val inbox = mutableListOf<Pair<String, String>>()
    }

    private class Room(val id: String, val config: RoomConfig, var ownerId: String) {
        var name = config.name
        var customProperties = config.customProperties
        val members = mutableListOf<Player>()
        var frameSyncId = 0
        var frame = 0
        var ticker: ScheduledFuture<*>? = null
        val inputs = mutableListOf<PlayerInputInfo>()
    }

    @Serializable private data class ListReq(val roomType: String = "", val offset: Int = 0, val limit: Int = 20)
    @Serializable private data class JoinReq(val roomId: String = "", val playerCfg: PlayerConfig = PlayerConfig())
    @Serializable private data class CreateReq(val roomCfg: RoomConfig = RoomConfig(), val playerCfg: PlayerConfig = PlayerConfig())
    @Serializable private data class MsgReq(val msg: String = "", val type: Int = 0, val receivers: List<String> = listOf())
    @Serializable private data class InputReq(val data: String = "")
    @Serializable private data class RoomPropsReq(val name: String = "", val customProperties: String = "")

    @Volatile
    private var serverThread: Thread? = null
    private val server = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "battle-server-standin").apply { isDaemon = true; serverThread = this }
    }

    // Server state, touched only on the server thread.
    private val rooms = LinkedHashMap<String, Room>()
    private val players = HashMap<String, Player>()
    private var roomSeq = 0
    private val random = Random()

    // Client state.
    @Volatile
    private var initialized = false
    private var clientId = ""
    private var local: Player? = null
    private val generators = ConcurrentHashMap<Long, Random>()
    private val generatorSeq = AtomicLong()

    // ---- the native client's functions ----

    fun initialize(config: String): Int {
        initialized = true
        return 0
    }

    /**
     * This is a fixed string; the native library reports the version of its own build.
     */
    fun version(): String = "1.0.0-standin"

    /**
     * This is a fixed string, where the native library reports the commit its build came from.
     */
    fun gitCommit(): String = "standin0"

    /** Shuts the client down: the local player leaves the server and its generators go. */
    fun finalize(): Int {
        onServer { dropLocal() }
        generators.clear()
        initialized = false
        return 0
    }

    /** Logs go to logcat through BattleManager; there is no native log to set. */
    fun setLogLevel(logLevel: Int, logToConsole: Int) {}

    fun connect(reqID: Long, config: String): Int = request {
        val req = TapJson.decodeFromString<SignInRequest>(config)
        // The server trusts a token only when the sign-in service issued it with this MAC key.
        val account = req?.let { TapTapLogin.accountOfKid(it.accessToken.kid) }
        if (req == null || account == null || account.sdkToken?.macKey != req.accessToken.key) {
            BattleManager.onSignInCallback(reqID, clientId, false, error(INVALID_TOKEN, "invalid access token"))
        } else {
            clientId = req.clientId
            val id = account.account.openId ?: req.accessToken.kid
            if (local?.id != id) {
                dropLocal()
                local = playerOf(id).also { it.online = true }
            }
            BattleManager.onSignInCallback(reqID, clientId, true, json(mapOf("playerId" to id)).toByteArray())
        }
    }

    fun disconnect(reqID: Long, clientID: String): Int = request {
        dropLocal()
        BattleManager.onSignOutCallback(reqID, clientID)
    }

    fun createRoom(reqID: Long, clientID: String, data: ByteArray): Int = answer(reqID, BattleManager::onCreateRoomCallback) { me ->
        val req = decode<CreateReq>(data)
        roomJson(create(me, req.roomCfg, req.playerCfg))
    }

    fun matchRoom(reqID: Long, clientID: String, data: ByteArray): Int = answer(reqID, BattleManager::onMatchRoomCallback) { me ->
        val req = decode<CreateReq>(data)
        roomJson(match(me, req.roomCfg, req.playerCfg))
    }

    fun getRoomList(reqID: Long, clientID: String, data: ByteArray): Int = answer(reqID, BattleManager::onGetRoomListCallback) {
        val req = decode<ListReq>(data)
        val all = rooms.values.filter { it.config.type == req.roomType }
        val page = all.drop(req.offset).take(req.limit)
            .map { RoomBasicInfo(it.id, it.name, it.members.size, it.customProperties) }
        json(RoomListData(page, req.offset + req.limit < all.size))
    }

    fun joinRoom(reqID: Long, clientID: String, data: ByteArray): Int = answer(reqID, BattleManager::onJoinRoomCallback) { me ->
        val req = decode<JoinReq>(data)
        roomJson(join(me, req.roomId, req.playerCfg))
    }

    fun leaveRoom(reqID: Long, clientID: String): Int = answer(reqID, BattleManager::onLeaveRoomCallback) { leave(it); "" }

    fun updatePlayerCustomStatus(reqID: Long, clientID: String, status: Int): Int =
        answer(reqID, BattleManager::onUpdatePlayerCustomStatusCallback) { updateStatus(it, status); "" }

    fun updatePlayerCustomProperties(reqID: Long, clientID: String, properties: String): Int =
        answer(reqID, BattleManager::onUpdatePlayerCustomPropertiesCallback) { updateProperties(it, properties); "" }

    fun updateRoomProperties(reqID: Long, clientID: String, data: ByteArray): Int =
        answer(reqID, BattleManager::onUpdateRoomPropertiesCallback) {
            val req = decode<RoomPropsReq>(data)
            updateRoom(it, req.name, req.customProperties)
            ""
        }

    fun startFrameSync(reqID: Long, clientID: String): Int = answer(reqID, BattleManager::onStartBattleCallback) { startSync(it); "" }

    fun sendFrameInput(reqID: Long, clientID: String, data: ByteArray): Int =
        answer(reqID, BattleManager::onSendInputCallback) { sendInput(it, decode<InputReq>(data).data); "" }

    fun stopFrameSync(reqID: Long, clientID: String): Int = answer(reqID, BattleManager::onStopBattleCallback) { stopSync(it); "" }

    fun kickRoomPlayer(reqID: Long, clientID: String, playerID: String): Int =
        answer(reqID, BattleManager::onKickRoomPlayerCallback) { kick(it, playerID); "" }

    fun sendCustomMessage(reqID: Long, clientID: String, data: ByteArray): Int =
        answer(reqID, BattleManager::onSendCustomMessageCallback) {
            val req = decode<MsgReq>(data)
            send(it, req.msg, req.type, req.receivers)
            ""
        }

    /** A generator that draws the same numbers wherever it is made from the same seed. */
    fun newRandomNumberGenerator(seed: Int): Long {
        val id = generatorSeq.incrementAndGet()
        generators[id] = Random(seed.toLong())
        return id
    }

    fun randomInt(objID: Long): Int = generators[objID]?.nextInt() ?: 0

    fun freeRandomNumberGenerator(objID: Long) {
        generators.remove(objID)
    }

    // ---- hooks: other players and the server's own events ----

    /** Another player on the server; each call throws [Refused] when the server refuses it. */
    class RemotePlayer internal constructor(val id: String) {
        private val me get() = playerOf(id)
        val roomId: String? get() = onServer { me.room?.id }
        /** The custom messages this player received: sender to message. */
        val messages: List<Pair<String, String>> get() = onServer { me.inbox.toList() }
        fun createRoom(config: RoomConfig): String = onServer { create(me, config, PlayerConfig()).id }
        fun matchRoom(config: RoomConfig): String = onServer { match(me, config, PlayerConfig()).id }
        fun joinRoom(roomId: String) = onServer { join(me, roomId, PlayerConfig()); Unit }
        fun leaveRoom() = onServer { leave(me) }
        fun goOffline() = onServer { offline(me) }
        fun kick(playerId: String) = onServer { kick(me, playerId) }
        fun updateCustomStatus(status: Int) = onServer { updateStatus(me, status) }
        fun updateCustomProperties(properties: String) = onServer { updateProperties(me, properties) }
        /** This player connects from another client: the server drops its connection here. */
        fun connect() = onServer {
            if (local === me) {
                BattleManager.onDisconnectNotification(clientId, error(SIGNED_IN_ELSEWHERE, "signed in on another client"))
                local = null
            }
        }
        fun updateRoomProperties(name: String, properties: String) = onServer { updateRoom(me, name, properties) }
        fun sendCustomMessage(msg: String, type: Int, receivers: List<String>) = onServer { send(me, msg, type, receivers) }
        fun sendFrameInput(data: String) = onServer { sendInput(me, data) }
    }

    @JvmStatic
    fun player(id: String): RemotePlayer = RemotePlayer(id)

    /** The battle service fails: the connected client hears of it. */
    @JvmStatic
    fun failService() = onServer {
        if (local != null) BattleManager.onBattleServiceError(clientId, error(SERVICE_ERROR, "battle service error"))
    }

    // ---- the server ----

    private fun playerOf(id: String): Player = players.getOrPut(id) { Player(id) }

    private fun request(work: () -> Unit): Int {
        if (!initialized) return NOT_INITIALIZED
        server.execute(work)
        return 0
    }

    /** Runs a request of the signed-in player and answers through [callback]. */
    private fun answer(reqID: Long, callback: (Long, String, Boolean, ByteArray) -> Unit, op: (Player) -> String) = request {
        val result = try {
            op(local ?: throw Refused(NOT_CONNECTED, "not connected"))
        } catch (e: Refused) {
            return@request callback(reqID, clientId, false, error(e.code, e.message.orEmpty()))
        }
        callback(reqID, clientId, true, result.toByteArray())
    }

    private fun <T> onServer(work: () -> T): T {
        if (Thread.currentThread() === serverThread) return work()
        try {
            return server.submit(work).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private inline fun <reified T> decode(data: ByteArray): T =
        TapJson.decodeFromString<T>(String(data)) ?: throw Refused(BAD_REQUEST, "bad request")

    private inline fun <reified T> json(value: T): String = TapJson.json.encodeToString(value)

    private fun error(code: Int, msg: String) = json(ErrorResponse(code, msg)).toByteArray()

    private fun info(room: Room) = RoomInfo(room.id, room.name, room.config.type, room.config.maxPlayerCount,
        room.ownerId, room.customProperties, room.members.map { PlayerInfo(it.id, if (it.online) 1 else 0) })

    private fun roomJson(room: Room) = "{\"roomInfo\":${json(info(room))}}"

    /** Hands a notification to the local client when it is among [to]. */
    private fun tell(to: Collection<Player>, handler: (String, ByteArray) -> Unit, payload: String) {
        val me = local ?: return
        if (me in to) handler(clientId, payload.toByteArray())
    }

    private fun roomOf(p: Player) = p.room ?: throw Refused(NOT_IN_ROOM, "not in a room")

    private fun ownedRoom(p: Player) = roomOf(p).also { if (it.ownerId != p.id) throw Refused(NOT_OWNER, "not the owner") }

    private fun create(p: Player, config: RoomConfig, playerConfig: PlayerConfig): Room {
        if (p.room != null) throw Refused(ALREADY_IN_ROOM, "already in a room")
        val room = Room("room-${++roomSeq}", config, p.id)
        rooms[room.id] = room
        enter(p, room, playerConfig)
        return room
    }

    private fun match(p: Player, config: RoomConfig, playerConfig: PlayerConfig): Room {
        if (p.room != null) throw Refused(ALREADY_IN_ROOM, "already in a room")
        val room = rooms.values.firstOrNull {
            it.config.type == config.type && it.config.matchParams == config.matchParams &&
                it.members.size < it.config.maxPlayerCount && it.ticker == null
        } ?: return create(p, config, playerConfig)
        enter(p, room, playerConfig)
        return room
    }

    private fun join(p: Player, roomId: String, playerConfig: PlayerConfig): Room {
        if (p.room != null) throw Refused(ALREADY_IN_ROOM, "already in a room")
        val room = rooms[roomId] ?: throw Refused(ROOM_NOT_FOUND, "no room $roomId")
        if (room.members.size >= room.config.maxPlayerCount) throw Refused(ROOM_FULL, "room $roomId is full")
        enter(p, room, playerConfig)
        return room
    }

    private fun enter(p: Player, room: Room, playerConfig: PlayerConfig) {
        p.room = room
        p.online = true
        p.customStatus = playerConfig.customStatus
        p.customProperties = playerConfig.customProperties
        room.members += p
        tell(room.members - p, BattleManager::onEnterRoomNotification,
            json(BattleManager.EnterRoomNotification(room.id, PlayerInfo(p.id, 1))))
    }

    /** The owner's role passes to the first player still online, else to the first player. */
    private fun passOwnership(room: Room, from: Player) {
        if (room.ownerId == from.id) room.ownerId = (room.members.firstOrNull { it.online && it !== from } ?: room.members.first()).id
    }

    private fun leave(p: Player) {
        val room = roomOf(p)
        room.members -= p
        p.room = null
        if (room.members.isEmpty()) {
            room.ticker?.cancel(false)
            rooms.remove(room.id)
            return
        }
        passOwnership(room, p)
        tell(room.members, BattleManager::onLeaveRoomNotification, json(BattleManager.RoomPlayerNotification(room.id, room.ownerId, p.id)))
    }

    private fun offline(p: Player) {
        val room = roomOf(p)
        p.online = false
        passOwnership(room, p)
        tell(room.members - p, BattleManager::onPlayerOfflineNotification, json(BattleManager.RoomPlayerNotification(room.id, room.ownerId, p.id)))
    }

    private fun dropLocal() {
        local?.let { if (it.room != null) leave(it) }
        local = null
    }

    private fun kick(p: Player, targetId: String) {
        val room = ownedRoom(p)
        val target = room.members.firstOrNull { it.id == targetId && it !== p } ?: throw Refused(BAD_TARGET, "cannot kick $targetId")
        // Everyone in the room hears of it, the kicked player too.
        tell(room.members, BattleManager::onRoomPlayerKickedNotification, json(BattleManager.RoomPlayerKickedNotification(room.id, targetId)))
        room.members -= target
        target.room = null
    }

    private fun updateStatus(p: Player, status: Int) {
        val room = roomOf(p)
        p.customStatus = status
        tell(room.members - p, BattleManager::onPlayerCustomStatusNotification, json(BattleManager.CustomStatusNotification(p.id, status)))
    }

    private fun updateProperties(p: Player, properties: String) {
        val room = roomOf(p)
        p.customProperties = properties
        tell(room.members - p, BattleManager::onPlayerCustomPropertiesNotification, json(BattleManager.CustomPropertiesNotification(p.id, properties)))
    }

    private fun updateRoom(p: Player, name: String, properties: String) {
        val room = ownedRoom(p)
        room.name = name
        room.customProperties = properties
        tell(room.members - p, BattleManager::onRoomPropertiesNotification, json(BattleManager.RoomPropertiesNotification(room.id, name, properties)))
    }

    /** Type 1 goes to the listed receivers in the room, any other type to everyone else in the room. */
    private fun send(p: Player, msg: String, type: Int, receivers: List<String>) {
        val room = roomOf(p)
        val to = if (type == 1) room.members.filter { it.id in receivers } else room.members - p
        to.forEach { it.inbox += p.id to msg }
        tell(to, BattleManager::onCustomMessageNotification, json(BattleManager.CustomMessageNotification(p.id, msg)))
    }

    private fun startSync(p: Player) {
        val room = ownedRoom(p)
        if (room.ticker != null) throw Refused(FRAME_SYNC_RUNNING, "frame sync already running")
        room.frameSyncId++
        room.frame = 0
        room.inputs.clear()
        val info = FrameSyncInfo(info(room), room.frameSyncId, random.nextInt(), System.currentTimeMillis().toString())
        tell(room.members, BattleManager::onFrameSyncStartNotification, json(info))
        room.ticker = server.scheduleAtFixedRate({
            val frame = FrameData(++room.frame, room.inputs.toList())
            room.inputs.clear()
            tell(room.members, BattleManager::onFrameSync, json(frame))
        }, FRAME_MILLIS, FRAME_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun sendInput(p: Player, data: String) {
        val room = roomOf(p)
        if (room.ticker == null) throw Refused(FRAME_SYNC_NOT_RUNNING, "no frame sync")
        room.inputs += PlayerInputInfo(p.id, data)
    }

    private fun stopSync(p: Player) {
        val room = ownedRoom(p)
        val ticker = room.ticker ?: throw Refused(FRAME_SYNC_NOT_RUNNING, "no frame sync")
        ticker.cancel(false)
        room.ticker = null
        tell(room.members, BattleManager::onFrameSyncStopNotification, json(BattleManager.FrameSyncStopNotification(room.id, room.frameSyncId, 0)))
    }
}
