package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.CustomPropsN

/**
 * Holds the properties payload so it can be delivered to any callback later.
 */
internal class CustomPropertiesAction(private val n: CustomPropsN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerCustomPropertiesChanged(n.playerId, n.properties)
    }
}
