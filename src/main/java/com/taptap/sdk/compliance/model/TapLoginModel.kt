/*
 * Reads the signed-in TapTap account's token afresh on each access and checks it locally.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

internal object TapLoginModel {

    /** The MAC token of the account signed in with TapTap, if any. */
    val accessToken: AccessToken?
        get() = ServiceManagerComponent.injectOrNull<LoginService>()?.currentTapAccount?.accessToken

    /**
     * False for a null token or an empty kid or macKey; no server call is made.
     */
    fun checkAccessTokenLocally(accessToken: AccessToken?): Boolean =
        !accessToken?.kid.isNullOrEmpty() && !accessToken?.macKey.isNullOrEmpty()
}
