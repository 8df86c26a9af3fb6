package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

// 匹配房间玩家配置
@Serializable
data class PlayerConfig(
    val customStatus: Int = 0,
    val customProperties: String = ""
)
