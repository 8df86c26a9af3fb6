package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

//创建匹配房间时的配置
@Serializable
data class MatchRoomConfig(
    @SerialName("roomCfg")
    val roomConfig: RoomConfig = RoomConfig(),
    @SerialName("playerCfg")
    val playerConfig: PlayerConfig = PlayerConfig()
)
