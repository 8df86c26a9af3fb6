package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.KickedN

/**
 * Passes only roomId and playerId from the kicked payload to the callback.
 */
internal class RoomPlayerKickedAction(private val n: KickedN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        it.onPlayerKicked(n.roomId, n.playerId)
    }
}
