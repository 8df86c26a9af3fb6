package com.taptap.sdk.battle.internal

import kotlinx.serialization.Serializable

object BattleManager {

    /**
     * Every field has a default, so decoding succeeds when the payload omits that field.
     */
    @Serializable
    private data class _SendCustomMsgReq(
        val msg: String = "",
        val type: Int = 0,
        val receivers: List<String> = listOf()
    )

    @Serializable
    private data class _SendFrameInputReq(
        val data: String = "",
    )

    @Serializable
    private data class _UpdateRoomPropsReq(
        val name: String = "",
        val customProperties: String = "",
    )

}
