package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * One player's input within a frame.
 */
@Serializable
data class PlayerInputInfo(
    val playerId: String = "",
    val data: String = ""
)
