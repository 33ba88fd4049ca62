// Stand-in for the host's settings pages and their providers.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    val displayName: String

    fun createComponent(): JComponent?

    fun apply()
}

abstract class ConfigurableProvider {
    abstract fun createConfigurable(): Configurable?

    open fun canCreateConfigurable() = true
}
