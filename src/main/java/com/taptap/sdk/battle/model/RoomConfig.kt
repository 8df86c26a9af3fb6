package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * A room to create or match: matchParams must be equal for two players to be matched.
 */
@Serializable
data class RoomConfig(
    val maxPlayerCount: Int = 0,
    val type: String = "",
    val matchParams: Map<String, String> = emptyMap(),
    val name: String = "",
    val customProperties: String = ""
)
