/*
 * Kotlin wrappers over ServiceManager.get: inject delays the lookup until the value is first read,
 * while injectOrNull looks it up at once.
 */
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager

object ServiceManagerComponent {

    /**
     * The service, looked up on first use; a missing service is an error.
     */
    inline fun <reified T : Any> inject(): Lazy<T> = lazy {
        ServiceManager.get(T::class.java) ?: error("No service ${T::class.java.name}")
    }

    /**
     * The service, or null when no module serves it.
     */
    inline fun <reified T : Any> injectOrNull(): T? = ServiceManager.get(T::class.java)
}
