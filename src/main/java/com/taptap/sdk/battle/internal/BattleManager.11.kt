package com.taptap.sdk.battle.internal

import com.taptap.sdk.battle.model.PlayerConfig
import kotlinx.serialization.Serializable

object BattleManager {
    // ---- 内部请求体（私有 data class，不暴露给上层） ----

    @Serializable
    private data class _GetRoomListReq(
        val roomType: String = "",
        val offset: Int = 0,
        val limit: Int = 20,
    )

    /**
     * PlayerConfig must itself be serializable and constructible without arguments for this
     * default.
     */
    @Serializable
    private data class _JoinRoomReq(
        val roomId: String = "",
        val playerCfg: PlayerConfig = PlayerConfig(),
    )
}
