package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.model.PlayerInfo
import kotlinx.serialization.Serializable

object BattleManager {

    // ================================================================
    // 内部通知模型（不对外暴露）
    // ================================================================
    @Serializable private data class CustomStatusN(val playerId: String = "", val status: Int = 0)
    /**
     * Defaults let a notification that lacks any key still decode, and an absent playerInfo
     * becomes PlayerInfo().
     */
    @Serializable private data class EnterRoomN(val roomId: String = "", val playerInfo: PlayerInfo = PlayerInfo())
    @Serializable private data class KickedN(val roomId: String = "", val playerId: String = "")
}
