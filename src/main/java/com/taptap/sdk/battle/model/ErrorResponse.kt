/*
 * Serializable error body that holds a numeric code and a message.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val code: Int = 0,
    val msg: String = ""
)
