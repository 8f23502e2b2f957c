/*
 * Caches service providers by interface and finds each one on its first request.
 */
package com.taptap.sdk.servicemanager

import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out the one provider of a service interface that a module registered, or null.
 */
object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(type: Class<T>): T? {
        services[type]?.let { return type.cast(it) }
        val found = ServiceManagerComponent.find(type) ?: return null
        // If two threads race, putIfAbsent keeps the first provider, so all callers share one. A
        // null result isn't cached and is searched for again.
        return type.cast(services.putIfAbsent(type, found) ?: found)
    }
}
