// Stand-in for the sign-in SDK's service interface (see login/LoginStandIn.kt).
package com.taptap.sdk.login.api

import com.taptap.sdk.login.PrivateTapSdkAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.servicemanager.ServiceManager

interface LoginService : ServiceManager.Service {

    val currentTapAccount: PrivateTapSdkAccount?

    fun registerTapLoginCallback(callback: TapTapLoginCallback)
}
