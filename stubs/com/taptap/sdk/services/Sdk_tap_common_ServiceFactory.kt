// Stand-in: serves the business-log stand-in's OpenLogService (see common/services/OpenLogStandIn.kt).
package com.taptap.sdk.services

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.common.services.OpenLogStandIn
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_common_ServiceFactory {
  fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> =
    mapOf(OpenLogService::class.java to setOf(OpenLogStandIn::class.java))
}
