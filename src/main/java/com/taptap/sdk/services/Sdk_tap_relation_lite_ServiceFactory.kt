/*
 * Registers RelationLiteServiceImpl as the implementation class for the RelationLiteService
 * interface with the ServiceManager.
 */
package com.taptap.sdk.services

import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.RelationLiteServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_relation_lite_ServiceFactory {
  /**
   * Each key is a service interface, and its value is the set of classes that implement it.
   */
  fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> =
    mapOf(RelationLiteService::class.java to setOf(RelationLiteServiceImpl::class.java))
}
