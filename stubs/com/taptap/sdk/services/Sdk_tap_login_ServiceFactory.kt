// Stand-in: serves the sign-in stand-in's LoginService (see login/LoginStandIn.kt).
package com.taptap.sdk.services

import com.taptap.sdk.login.LoginServiceStandIn
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_login_ServiceFactory {
  fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> =
    mapOf(LoginService::class.java to setOf(LoginServiceStandIn::class.java))
}
