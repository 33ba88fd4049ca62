// Stand-in for the host's registry: a key is set for a run with -Dkey=value.
package com.intellij.openapi.util.registry

object Registry {
    fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
