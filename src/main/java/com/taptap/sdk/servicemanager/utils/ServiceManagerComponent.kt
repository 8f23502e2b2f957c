/*
 * Finds a service provider through ServiceLoader.
 */
package com.taptap.sdk.servicemanager.utils

import java.util.ServiceLoader

/**
 * Modules register their services as java.util.ServiceLoader providers
 * (META-INF/services/<interface name>); this finds them with the SDK's class loader.
 */
object ServiceManagerComponent {
    private val classLoader = ServiceManagerComponent::class.java.classLoader

    /**
     * firstOrNull instantiates only the first provider listed; with none, it returns null.
     */
    fun <T> find(type: Class<T>): T? = ServiceLoader.load(type, classLoader).firstOrNull()
}
