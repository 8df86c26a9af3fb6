/*
 * Forwards a room-properties notification to onRoomPropertiesChanged. A null name or
 * customProperties is replaced with an empty string, so neither of those reaches the callback as
 * null.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.RoomPropertiesNotification

internal class RoomPropertiesAction(private val notification: RoomPropertiesNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onRoomPropertiesChanged(notification.id, notification.name ?: "", notification.customProperties ?: "")
    }
}
