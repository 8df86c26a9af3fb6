/*
 * Holds one frame-sync-stop notification and, when invoked on a callback, passes its roomId,
 * frameSyncId and reason to onFrameSyncStopped in that order.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.FrameSyncStopNotification

internal class FrameSyncStopAction(private val notification: FrameSyncStopNotification) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onFrameSyncStopped(notification.roomId, notification.frameSyncId, notification.reason)
    }
}
