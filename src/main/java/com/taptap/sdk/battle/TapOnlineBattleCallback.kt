/*
 * Declares the receiver for online-battle events: frame data, frame-sync start and stop, room
 * membership and property changes, custom player properties, status and messages, disconnects and
 * service errors. Every method has an empty default body, so an implementer overrides only the
 * events it needs. Each internal action object calls exactly one of these methods.
 */
package com.taptap.sdk.battle

import com.taptap.sdk.battle.model.FrameData
import com.taptap.sdk.battle.model.FrameSyncInfo
import com.taptap.sdk.battle.model.PlayerInfo

interface TapOnlineBattleCallback {
    fun onFrameReceived(frameData: FrameData) {}

    fun onBattleServiceError() {
    }

    fun onDisconnected(code: Int, msg: String) {}

    fun onFrameSyncStarted(frameSyncInfo: FrameSyncInfo) {}

    fun onFrameSyncStopped(roomId: String, frameSyncId: Int, reason: Int) {}

    fun onPlayerEntered(roomId: String, playerInfo: PlayerInfo) {}

    fun onPlayerLeft(roomId: String, roomOwnerId: String, playerId: String) {}

    fun onPlayerKicked(roomId: String, playerId: String) {}

    fun onPlayerOffline(roomId: String, roomOwnerId: String, playerId: String) {}

    fun onPlayerCustomPropertiesChanged(playerId: String, properties: String) {}

    fun onPlayerCustomStatusChanged(playerId: String, status: Int) {}

    fun onRoomPropertiesChanged(id: String, name: String, customProperties: String) {}

    fun onCustomMessageReceived(playerId: String, msg: String) {}
}
