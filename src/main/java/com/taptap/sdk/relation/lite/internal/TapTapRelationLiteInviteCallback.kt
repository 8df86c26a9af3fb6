/*
 * Two handlers, one per invite kind; both name the sender by openId and unionId, and a team invite
 * also carries the teamId.
 */
package com.taptap.sdk.relation.lite.internal

/**
 * Receives the invites that reach the app through [com.taptap.sdk.relation.lite.TapTapRelationLite.openUrl].
 */
interface TapTapRelationLiteInviteCallback {

    fun onGameInviteReceived(openId: String, unionId: String)

    fun onTeamInviteReceived(openId: String, unionId: String, teamId: String)
}
