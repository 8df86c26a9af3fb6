package com.taptap.sdk.battle.internal

import kotlinx.serialization.Serializable

object BattleManager {

    /**
     * Every field has a default, so decoding succeeds when fields are missing.
     */
    @Serializable
    private data class RoomPropsN(
        val id: String = "",
        val name: String? = null,
        val customProperties: String? = null,
    )

    /**
     * Missing fields decode as an empty roomId and zeros.
     */
    @Serializable
    private data class StopN(
        val roomId: String = "",
        val frameSyncId: Int = 0,
        val reason: Int = 0,
    )
}
