/*
 * Works as a lazy service locator. The first get loads every module factory in MODULES by
 * reflection, and register merges each factory's map. get then returns one cached instance of the
 * first implementation registered for the interface asked for.
 */
package com.taptap.sdk.servicemanager

/**
 * Finds each module's service factory, com.taptap.sdk.services.Sdk_<module>_ServiceFactory, by name
 * the first time a service is asked for; a module that the build lacks is skipped.
 */
object ServiceManager {

    /**
     * Marker of the interfaces that modules serve and of their implementations.
     */
    interface Service

    private val MODULES = listOf("tap_core", "tap_login", "tap_common", "tap_relation_lite")

    private val providers = LinkedHashMap<Class<*>, Set<Class<*>>>()
    private val instances = HashMap<Class<*>, Any>()
    private var loaded = false

    @Synchronized
    fun register(provided: Map<Class<out Service>, Set<Class<out Service>>>) {
        // Sets merge in insertion order, so the implementation registered first stays first and is
        // the one get returns.
        provided.forEach { (service, impls) -> providers[service] = providers[service].orEmpty() + impls }
    }

    @Synchronized
    fun <T : Any> get(service: Class<T>): T? {
        // loaded is set before loading starts, and the lock is reentrant, so the register calls
        // made while loading run inside this call.
        if (!loaded) {
            loaded = true
            MODULES.forEach { loadFactory("com.taptap.sdk.services.Sdk_${it}_ServiceFactory") }
        }
        val impl = providers[service]?.firstOrNull() ?: return null
        // Instances are cached per implementation class, so interfaces served by the same class
        // share one object.
        return service.cast(instances.getOrPut(impl) { create(impl) })
    }

    private fun loadFactory(name: String) {
        val factory = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        register(factory.getMethod("provide").invoke(factory.getDeclaredConstructor().newInstance())
            as Map<Class<out Service>, Set<Class<out Service>>>)
    }

    private fun create(impl: Class<*>): Any {
        // A Kotlin object serves its single instance.
        impl.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) }
        return impl.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
}
