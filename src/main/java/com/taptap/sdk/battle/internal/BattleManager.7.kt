package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.ConnectListener
import com.taptap.sdk.battle.CreateRoomListener
import com.taptap.sdk.battle.DisconnectListener
import com.taptap.sdk.battle.GetRoomListListener
import com.taptap.sdk.battle.JoinRoomListener
import com.taptap.sdk.battle.KickRoomPlayerListener
import com.taptap.sdk.battle.LeaveRoomListener
import com.taptap.sdk.battle.MatchRoomListener
import com.taptap.sdk.battle.SendCustomMessageListener
import com.taptap.sdk.battle.SendFrameInputListener
import com.taptap.sdk.battle.StartFrameSyncListener
import com.taptap.sdk.battle.StopFrameSyncListener
import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.UpdatePlayerCustomPropertiesListener
import com.taptap.sdk.battle.UpdatePlayerCustomStatusListener
import com.taptap.sdk.battle.UpdateRoomPropertiesListener
import kotlinx.serialization.Serializable

/**
 * Every registry here is a plain mutableMapOf or mutableListOf, which is not thread-safe, so each
 * one is guarded by a lock on that same collection object.
 */
internal object BattleManager {

    /**
     * Any other read or write of this map must also synchronize on reqSessionMap itself, or it
     * will not exclude the clear below.
     */
    private val reqSessionMap: MutableMap<Long, String> = mutableMapOf()
    private val connectListenerMap: MutableMap<Long, ConnectListener> = mutableMapOf()
    private val disconnectListenerMap: MutableMap<Long, DisconnectListener> = mutableMapOf()

    private val createRoomListenerMap: MutableMap<Long, CreateRoomListener> = mutableMapOf()
    private val matchRoomListenerMap: MutableMap<Long, MatchRoomListener> = mutableMapOf()
    private val getRoomListListenerMap: MutableMap<Long, GetRoomListListener> = mutableMapOf()
    private val joinRoomListenerMap: MutableMap<Long, JoinRoomListener> = mutableMapOf()
    private val leaveRoomListenerMap: MutableMap<Long, LeaveRoomListener> = mutableMapOf()
    private val updatePlayerCustomStatusListenerMap: MutableMap<Long, UpdatePlayerCustomStatusListener> = mutableMapOf()
    private val updatePlayerCustomPropertiesListenerMap: MutableMap<Long, UpdatePlayerCustomPropertiesListener> = mutableMapOf()
    private val updateRoomPropertiesListenerMap: MutableMap<Long, UpdateRoomPropertiesListener> = mutableMapOf()
    private val startFrameSyncListenerMap: MutableMap<Long, StartFrameSyncListener> = mutableMapOf()
    private val sendFrameInputListenerMap: MutableMap<Long, SendFrameInputListener> = mutableMapOf()
    private val stopFrameSyncListenerMap: MutableMap<Long, StopFrameSyncListener> = mutableMapOf()
    private val kickRoomPlayerListenerMap: MutableMap<Long, KickRoomPlayerListener> = mutableMapOf()
    private val sendCustomMessageListenerMap: MutableMap<Long, SendCustomMessageListener> = mutableMapOf()
    /**
     * The list is guarded by its own monitor like the maps, so iteration must hold that lock too.
     */
    private val battleNotificationCallbacks: MutableList<TapOnlineBattleCallback> = mutableListOf()

    /**
     * Each collection is locked and cleared one at a time, so the whole reset is not atomic. An
     * entry added to a map after that map was cleared stays registered.
     */
    fun clearListeners() {
        synchronized(reqSessionMap) { reqSessionMap.clear() }
        synchronized(connectListenerMap) { connectListenerMap.clear() }
        synchronized(disconnectListenerMap) { disconnectListenerMap.clear() }
        synchronized(createRoomListenerMap) { createRoomListenerMap.clear() }
        synchronized(matchRoomListenerMap) { matchRoomListenerMap.clear() }
        synchronized(getRoomListListenerMap) { getRoomListListenerMap.clear() }
        synchronized(joinRoomListenerMap) { joinRoomListenerMap.clear() }
        synchronized(leaveRoomListenerMap) { leaveRoomListenerMap.clear() }
        synchronized(updatePlayerCustomStatusListenerMap) { updatePlayerCustomStatusListenerMap.clear() }
        synchronized(updatePlayerCustomPropertiesListenerMap) { updatePlayerCustomPropertiesListenerMap.clear() }
        synchronized(updateRoomPropertiesListenerMap) { updateRoomPropertiesListenerMap.clear() }
        synchronized(startFrameSyncListenerMap) { startFrameSyncListenerMap.clear() }
        synchronized(sendFrameInputListenerMap) { sendFrameInputListenerMap.clear() }
        synchronized(stopFrameSyncListenerMap) { stopFrameSyncListenerMap.clear() }
        synchronized(kickRoomPlayerListenerMap) { kickRoomPlayerListenerMap.clear() }
        synchronized(sendCustomMessageListenerMap) { sendCustomMessageListenerMap.clear() }
        synchronized(battleNotificationCallbacks) { battleNotificationCallbacks.clear() }
    }

    /**
     * Both fields have defaults, so kotlinx.serialization treats them as optional and a payload
     * missing either key still decodes.
     */
    @Serializable
    private data class CustomMsgN(
        val playerId: String = "",
        val msg: String = ""
    )

    /**
     * Same optional-field rule as CustomMsgN.
     */
    @Serializable
    private data class CustomPropsN(
        val playerId: String = "",
        val properties: String = ""
    )
}
