package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.EnterRoomN

/**
 * Holds the enter payload so it can be delivered to any callback later.
 */
internal class EnterRoomAction(private val n: EnterRoomN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerEntered(n.roomId, n.playerInfo)
    }
}
