/*
 * Holds the verified user of the session and the anti-addiction config that the heartbeat loop
 * reads.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.UserAntiConfig

internal object UserModel {

    /** The user whose identity is verified in this session; null before and after. */
    @Volatile
    var currentUser: User? = null

    fun updateUserAntiConfig(config: UserAntiConfig) {
        // Does nothing while no user is set.
        currentUser?.antiConfig = config
    }

    class User(val accessToken: String) {
        @Volatile
        var antiConfig: UserAntiConfig? = null
    }
}
