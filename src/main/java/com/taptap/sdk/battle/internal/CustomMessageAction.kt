/*
 * Holds one custom-message notification and, when invoked on a callback, passes its playerId and
 * msg unchanged to onCustomMessageReceived.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomMessageNotification

internal class CustomMessageAction(private val notification: CustomMessageNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onCustomMessageReceived(notification.playerId, notification.msg)
    }
}
