/*
 * Holds one kicked-player notification and, when invoked on a callback, passes its roomId and the
 * kicked playerId to onPlayerKicked.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.RoomPlayerKickedNotification

internal class RoomPlayerKickedAction(private val notification: RoomPlayerKickedNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onPlayerKicked(notification.roomId, notification.playerId)
    }
}
