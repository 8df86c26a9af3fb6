package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.TripleStrN

/**
 * Shares TripleStrN with LeaveRoomAction; only the callback method it invokes differs.
 */
internal class PlayerOfflineAction(private val n: TripleStrN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerOffline(n.roomId, n.roomOwnerId, n.playerId)
    }
}
