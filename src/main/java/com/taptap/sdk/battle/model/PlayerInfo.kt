package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * status is 1 while the player is online and 0 while offline (see isOnline).
 */
@Serializable
data class PlayerInfo(
    val id: String = "",
    val status: Int = 0
)
