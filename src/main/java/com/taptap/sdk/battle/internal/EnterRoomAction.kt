/*
 * Holds one enter-room notification and, when invoked on a callback, passes its roomId and the
 * entering player's PlayerInfo to onPlayerEntered.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.EnterRoomNotification

internal class EnterRoomAction(private val notification: EnterRoomNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onPlayerEntered(notification.roomId, notification.playerInfo)
    }
}
