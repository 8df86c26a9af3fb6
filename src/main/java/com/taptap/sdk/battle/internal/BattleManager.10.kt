package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.model.RoomInfo
import kotlinx.serialization.Serializable

object BattleManager {

    /**
     * Defaults make every field optional when decoding, so absent fields become empty strings.
     */
    @Serializable
    internal data class TripleStrN(
        val roomId: String = "", // 房间的rid
        val roomOwnerId: String = "", // 房主的id
        val playerId: String = "" // 玩家的id
    )

    @Serializable
    private data class _BattleRoomInfoWrapper(
        val roomInfo: RoomInfo = RoomInfo()
    )
}
