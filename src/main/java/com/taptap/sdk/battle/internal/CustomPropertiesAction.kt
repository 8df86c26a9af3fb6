/*
 * Holds one custom-properties notification and, each time it is invoked on a callback, passes its
 * playerId and properties string to onPlayerCustomPropertiesChanged.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomPropertiesNotification

internal class CustomPropertiesAction(private val notification: CustomPropertiesNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onPlayerCustomPropertiesChanged(notification.playerId, notification.properties)
    }
}
