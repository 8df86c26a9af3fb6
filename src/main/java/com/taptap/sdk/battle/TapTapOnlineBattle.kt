/*
 * @JvmStatic turns every member into a static method, so Java callers need no instance. Arguments
 * and listeners, which may be null, reach BattleManager unchanged, and each answer returns later
 * through the listener. Notification callbacks stay registered with BattleManager from
 * registerOnlineBattleCallback until unregisterOnlineBattleCallback is passed the same instance.
 * createRandomGenerator wraps the remote number generator in BattleRandomGenerator.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.internal.BattleManager
import com.taptap.sdk.battle.model.CreateRoomConfig
import com.taptap.sdk.battle.model.MatchRoomConfig
import com.taptap.sdk.battle.model.PlayerConfig
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote

/**
 * The online battle module's entry point; every call is forwarded to BattleManager.
 */
object TapTapOnlineBattle {

    @JvmStatic
    fun connect(listener: ConnectListener?) = BattleManager.connect(listener)

    @JvmStatic
    fun disconnect(listener: DisconnectListener?) = BattleManager.disconnect(listener)

    /**
     * offset and limit page through the rooms of roomType: offset 20 with limit 10 asks for up to
     * ten rooms after the first twenty, and RoomListData.hasMore says whether more follow.
     */
    @JvmStatic
    fun getRoomList(roomType: String, offset: Int, limit: Int, listener: GetRoomListListener?) =
        BattleManager.getRoomList(roomType, offset, limit, listener)

    @JvmStatic
    fun createRoom(config: CreateRoomConfig, listener: CreateRoomListener?) = BattleManager.createRoom(config, listener)

    @JvmStatic
    fun matchRoom(config: MatchRoomConfig, listener: MatchRoomListener?) = BattleManager.matchRoom(config, listener)

    /**
     * playerConfig describes the joining player; the joined room comes back as a RoomInfo.
     */
    @JvmStatic
    fun joinRoom(roomId: String, playerConfig: PlayerConfig, listener: JoinRoomListener?) =
        BattleManager.joinRoom(roomId, playerConfig, listener)

    @JvmStatic
    fun leaveRoom(listener: LeaveRoomListener?) = BattleManager.leaveRoom(listener)

    /**
     * playerId names the room member to remove, as the sample's kick move passes a player id.
     */
    @JvmStatic
    fun kickRoomPlayer(playerId: String, listener: KickRoomPlayerListener?) =
        BattleManager.kickRoomPlayer(playerId, listener)

    /**
     * Sets the room name and its custom properties string together.
     */
    @JvmStatic
    fun updateRoomProperties(roomName: String, properties: String, listener: UpdateRoomPropertiesListener?) =
        BattleManager.updateRoomProperties(roomName, properties, listener)

    @JvmStatic
    fun updatePlayerCustomStatus(status: Int, listener: UpdatePlayerCustomStatusListener?) =
        BattleManager.updatePlayerCustomStatus(status, listener)

    @JvmStatic
    fun updatePlayerCustomProperties(properties: String, listener: UpdatePlayerCustomPropertiesListener?) =
        BattleManager.updatePlayerCustomProperties(properties, listener)

    @JvmStatic
    fun startFrameSync(listener: StartFrameSyncListener?) = BattleManager.startFrameSync(listener)

    @JvmStatic
    fun sendFrameInput(data: String, listener: SendFrameInputListener?) = BattleManager.sendFrameInput(data, listener)

    @JvmStatic
    fun stopFrameSync(listener: StopFrameSyncListener?) = BattleManager.stopFrameSync(listener)

    /**
     * receivers are player ids; the sample sends each message to a single id with type 1.
     */
    @JvmStatic
    fun sendCustomMessage(msg: String, type: Int, receivers: List<String>, listener: SendCustomMessageListener?) =
        BattleManager.sendCustomMessage(msg, type, receivers, listener)

    @JvmStatic
    fun registerOnlineBattleCallback(callback: TapOnlineBattleCallback) =
        BattleManager.registerBattleNotificationListener(callback)

    /**
     * Needs the instance that was registered; a different instance with the same behaviour is a
     * separate callback.
     */
    @JvmStatic
    fun unRegisterOnlineBattleCallback(callback: TapOnlineBattleCallback) =
        BattleManager.unregisterBattleNotificationListener(callback)

    /**
     * The random number generator of a frame sync: every player who passes the same seed
     * (FrameSyncInfo.seed) draws the same numbers.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun createRandomGenerator(seed: Int): BattleRandomGenerator =
        BattleRandomGenerator(TapOnlineBattleRemote.newRandomNumberGenerator(seed))
}
