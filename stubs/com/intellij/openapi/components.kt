// Stand-in for the host's service container: one instance of each service per application or per project.
package com.intellij.openapi.components

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project

/**
 * This stub never reads the level. The host serves such a class only at the levels named, and at
 * the application level when none is named.
 */
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

open class ComponentManager {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> getService(type: Class<T>): T = type.cast(services.getOrPut(type) { create(type) })

    private fun create(type: Class<*>): Any =
        type.constructors.firstOrNull { it.parameterCount == 1 }?.newInstance(this) ?: type.getConstructor().newInstance()
}

inline fun <reified T : Any> service(): T = ApplicationManagerEx.getApplicationEx().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
