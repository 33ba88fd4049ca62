/*
 * Builds a settings page whose component comes from the colour panel factory and whose apply is
 * passed on to the last panel it created.
 */
package com.jetbrains.dotCover.settings

import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.application.options.colors.NewColorAndFontPanel
import com.intellij.openapi.options.Configurable

// Offers the colour page that RiderDotCoverColorPanelFactory builds.
class RiderDotCoverConfigurableProvider : RiderDotCoverConfigurableProviderBase() {
    override fun createConfigurable(): Configurable = object : Configurable {
        private val factory = RiderDotCoverColorPanelFactory()
        private var panel: NewColorAndFontPanel? = null

        override val displayName get() = factory.getPanelDisplayName()

        override fun createComponent() = factory.createPanel(ColorAndFontOptions()).also { panel = it }

        // Before createComponent has run, panel is null and apply does nothing.
        override fun apply() {
            panel?.apply()
        }
    }
}
