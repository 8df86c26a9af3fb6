/*
 * Holds one FrameSyncInfo and passes that same object to onFrameSyncStarted whenever it is invoked
 * on a callback.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.FrameSyncInfo

internal class FrameSyncStartAction(private val info: FrameSyncInfo) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onFrameSyncStarted(info)
    }
}
