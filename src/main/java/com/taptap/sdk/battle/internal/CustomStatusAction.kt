/*
 * Holds one custom-status notification and, when invoked on a callback, passes its playerId and
 * integer status unchanged to onPlayerCustomStatusChanged.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomStatusNotification

internal class CustomStatusAction(private val notification: CustomStatusNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onPlayerCustomStatusChanged(notification.playerId, notification.status)
    }
}
