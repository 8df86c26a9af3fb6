package com.taptap.sdk.services

import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.RelationLiteServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_relation_lite_ServiceFactory {
  fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
    val result = LinkedHashMap<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
    // The map starts empty, so the set maps the service interface to RelationLiteServiceImpl
    // alone.
    result += RelationLiteService::class.java to
        (result.getOrPut(RelationLiteService::class.java) { emptySet() } + RelationLiteServiceImpl::class.java)
    return result
  }
}
