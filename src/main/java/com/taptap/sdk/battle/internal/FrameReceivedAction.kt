/*
 * Holds one received FrameData and passes that same object to onFrameReceived whenever it is
 * invoked on a callback.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.FrameData

internal class FrameReceivedAction(private val frameData: FrameData) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onFrameReceived(frameData)
    }
}
