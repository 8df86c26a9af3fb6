/*
 * Compares an id pair with the signed-in account, through the login service.
 */
package com.taptap.sdk.profile.internal.utils

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object LoginHelper {

    /** Whether the open or union id is that of the signed-in player. */
    fun isPlayerSelf(openId: String, unionId: String): Boolean {
        val account = ServiceManagerComponent.injectOrNull<LoginService>()?.currentTapAccount?.account ?: return false
        // No account gives false, and an empty id never matches, even an empty one on the account.
        return (openId.isNotEmpty() && openId == account.openId) || (unionId.isNotEmpty() && unionId == account.unionId)
    }
}
