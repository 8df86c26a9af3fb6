/*
 * A room as decoded from JSON. Every field has a default, so a missing key decodes to an empty
 * string, zero or no players.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomInfo(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val maxPlayerCount: Int = 0,
    val ownerId: String = "",
    val customProperties: String = "",
    val players: List<PlayerInfo> = emptyList()
)
