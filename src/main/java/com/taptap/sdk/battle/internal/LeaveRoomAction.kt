package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.TripleStrN

/**
 * Shares TripleStrN with PlayerOfflineAction; only the callback method it invokes differs.
 */
internal class LeaveRoomAction(private val n: TripleStrN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerLeft(n.roomId, n.roomOwnerId, n.playerId)
    }
}
