package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomMsgN

/**
 * Holds the message payload so it can be delivered to any callback later.
 */
internal class CustomMessageAction(private val n: CustomMsgN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onCustomMessageReceived(n.playerId, n.msg)
    }
}
