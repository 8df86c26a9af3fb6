package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.StopN

/**
 * Passes roomId, frameSyncId and reason in the order the callback declares them.
 */
internal class FrameSyncStopAction(private val n: StopN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onFrameSyncStopped(n.roomId, n.frameSyncId, n.reason)
    }
}
