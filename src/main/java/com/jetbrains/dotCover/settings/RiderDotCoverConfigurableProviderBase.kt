/*
 * Base for settings providers that create a dotCover configurable only while the dotCover service
 * reports it is available.
 */
package com.jetbrains.dotCover.settings

import com.intellij.openapi.options.ConfigurableProvider
import com.jetbrains.dotCover.RiderDotCoverService

abstract class RiderDotCoverConfigurableProviderBase: ConfigurableProvider() {
    companion object {
        @JvmField
        var enabledFlag: Boolean = false
    }
    override fun canCreateConfigurable(): Boolean {
        return RiderDotCoverService.isAvailable()
    }
}
