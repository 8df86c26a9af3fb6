/*
 * Serializable compliance answers. SerialName maps snake_case keys, so can_play becomes canPlay,
 * and defaulted fields may be absent from the JSON.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RealNameConfig

@Serializable
class UserAntiConfig(
    /** Seconds between two heartbeats. */
    @SerialName("heartbeat_interval") val heartbeatInterval: Int,
)

@Serializable
class CheckPlayResult(
    @SerialName("can_play") val canPlay: Boolean,
    val description: String = "",
)

@Serializable
class CheckPaymentResult(
    /** True when the payment is allowed. */
    val status: Boolean,
    val description: String = "",
)

/**
 * The user's identity state: an anti-addiction token once the identity is verified, empty before.
 */
@Serializable
class IdentityVerifyState(
    @SerialName("anti_addiction_token") val antiAddictionToken: String = "",
) {
    /**
     * Computed from the token rather than stored, so it is not serialized.
     */
    val verified: Boolean get() = antiAddictionToken.isNotEmpty()
}
