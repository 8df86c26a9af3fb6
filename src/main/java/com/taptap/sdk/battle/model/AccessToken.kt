/*
 * Serializable holder for a kid string and a key string; fields missing from the input default.
 */
package com.taptap.sdk.battle.model

import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    val kid: String = "",
    val key: String = ""
)
