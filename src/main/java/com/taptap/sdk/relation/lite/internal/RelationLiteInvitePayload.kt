/*
 * Groups an invite's scheme, type and user identifiers; teamId can be omitted and then defaults to
 * empty.
 */
package com.taptap.sdk.relation.lite.internal

internal data class RelationLiteInvitePayload(
    val scheme: String,
    val type: String,
    val openId: String,
    val unionId: String,
    val teamId: String = ""
)
