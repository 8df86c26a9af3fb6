/*
 * Stateless singleton function that reports a battle service error when applied to a callback.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback

internal object BattleServiceErrorAction : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(callback: TapOnlineBattleCallback) {
        callback.onBattleServiceError()
    }
}
