package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomStatusN

/**
 * Holds the status payload so it can be delivered to any callback later.
 */
internal class CustomStatusAction(private val n: CustomStatusN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerCustomStatusChanged(n.playerId, n.status)
    }
}
