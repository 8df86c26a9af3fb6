package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.RoomPlayerNotification

/**
 * Shares RoomPlayerNotification with PlayerOfflineAction; only the callback method it invokes differs.
 */
internal class LeaveRoomAction(private val notification: RoomPlayerNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onPlayerLeft(notification.roomId, notification.roomOwnerId, notification.playerId)
    }
}
