/*
 * Found by name when ServiceManager loads the tap_core module; its map binds InitializerService to
 * InitializerServiceImpl.
 */
package com.taptap.sdk.services

import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.internal.InitializerServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_core_ServiceFactory {
  fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> =
    mapOf(InitializerService::class.java to setOf(InitializerServiceImpl::class.java))
}
