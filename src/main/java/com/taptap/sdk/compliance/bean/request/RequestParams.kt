/*
 * Request bodies for compliance calls; SerialName sets the wire keys, so sessionId is sent as
 * session_id.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class HeartbeatRequestParams(@SerialName("session_id") val sessionId: String)

@Serializable
class IdentityVerifyRequestParams(
    val name: String,
    @SerialName("id_card") val idCard: String,
)

@Serializable
class UpgradeTokenRequestParams(val token: String)
