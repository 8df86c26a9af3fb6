/*
 * Holds the play session id that each startup() regenerates.
 */
package com.taptap.sdk.compliance.model

internal object PlayLogModel {

    /** The play session that the server sums heartbeats against. */
    @Volatile
    var sessionId: String = ""
}
