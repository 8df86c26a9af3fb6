package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.TapOnlineBattleCallback
import com.taptap.sdk.battle.internal.BattleManager.RoomPropsN

internal class RoomPropertiesAction(private val n: RoomPropsN) : (TapOnlineBattleCallback) -> Unit {
    override fun invoke(it: TapOnlineBattleCallback) {
        // A null name or null customProperties is passed on as an empty string.
        it.onRoomPropertiesChanged(n.id, n.name ?: "", n.customProperties ?: "")
    }
}
