/*
 * Wraps an ErrorResponse and, when invoked on a callback, reports it through onDisconnected as its
 * code and msg.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.model.ErrorResponse

internal class DisconnectAction(private val error: ErrorResponse) :
    (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onDisconnected(error.code, error.msg)
    }
}
