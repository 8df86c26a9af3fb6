/*
 * Serializes the room and player configs under the keys roomCfg and playerCfg, and defaults either
 * one when it is absent.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomConfig(
    @SerialName("roomCfg")
    val roomConfig: RoomConfig = RoomConfig(),
    @SerialName("playerCfg")
    val playerConfig: PlayerConfig = PlayerConfig()
)
