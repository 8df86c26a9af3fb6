/*
 * Login listener that acts on only two status codes: for either one it logs the status and asks
 * BattleManager to disconnect. It ignores every other status.
 */
package com.taptap.sdk.battle.internal

import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.login.TapTapLoginCallback

class LoginStatusCallback internal constructor() : TapTapLoginCallback {

    override fun onLoginStatusChange(status: Int) {
        when(status) {
            // These login status codes drop the battle connection
            200001,
            200004 -> {
                logInfo("onLoginStatusChange: status=$status")
                BattleManager.disconnect()
            }
        }
    }
}
