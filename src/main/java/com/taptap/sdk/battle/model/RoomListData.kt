/*
 * Paged room-list models. Every field has a default, so missing keys decode to empty values.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

/**
 * One page of rooms; hasMore tells that rooms follow this page.
 */
@Serializable
data class RoomListData(
    val rooms: List<RoomBasicInfo> = emptyList(),
    val hasMore: Boolean = false
)

/**
 * A room's summary within a page: it gives playerCount instead of RoomInfo's full player list.
 */
@Serializable
data class RoomBasicInfo(
    val id: String = "",
    val name: String = "",
    val playerCount: Int = 0,
    val customProperties: String = ""
)
