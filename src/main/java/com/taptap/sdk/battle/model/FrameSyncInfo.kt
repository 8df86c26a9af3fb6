/*
 * Serializable frame-sync setup with room, sync id, seed and server time; serverTime uses the
 * serialized key serverTms.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FrameSyncInfo(
    val roomInfo: RoomInfo = RoomInfo(),
    val frameSyncId: Int = 0,
    val seed: Int = 0,
    @SerialName("serverTms")
    val serverTime: String = ""
)
