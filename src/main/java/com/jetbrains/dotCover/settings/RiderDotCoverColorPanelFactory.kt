/*
 * Builds the settings panel for the dotCover color page by joining a preview, a schemes panel and
 * an options panel around a single color page instance. That one page supplies the preview
 * content, the display name and the original class. As a result, the panel title, the factory's
 * display name and its class lookup all report the same page.
 */
package com.jetbrains.dotCover.settings

import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.application.options.colors.ColorAndFontPanelFactoryEx
import com.intellij.application.options.colors.CompositeColorDescriptionPanel
import com.intellij.application.options.colors.NewColorAndFontPanel
import com.intellij.application.options.colors.OptionsPanel
import com.intellij.application.options.colors.OptionsPanelImpl
import com.intellij.application.options.colors.PreviewPanel
import com.intellij.application.options.colors.SchemesPanel
import com.intellij.application.options.colors.SimpleEditorPreview
import com.intellij.psi.codeStyle.DisplayPriority

class RiderDotCoverColorPanelFactory : ColorAndFontPanelFactoryEx {
    /**
     * One page is created per factory and reused by every panel this factory creates.
     */
    private val page = RiderDotCoverColorsPage()

    override fun createPanel(options: ColorAndFontOptions): NewColorAndFontPanel {
        val previewPanel: PreviewPanel = SimpleEditorPreview(options, page)
        val displayName = page.displayName
        val schemesPanel: SchemesPanel = SchemesPanel(options)
        val compositeColorDescriptionPanel = CompositeColorDescriptionPanel()
        // The dotCover panel handles every attribute descriptor
        compositeColorDescriptionPanel.addDescriptionPanel(RiderDotCoverColorPanel()) { true }
        val optionsPanel: OptionsPanel = OptionsPanelImpl(
            options,
            schemesPanel,
            displayName,
            compositeColorDescriptionPanel
        )
        // The same schemesPanel instance is passed both to the options panel and to the final
        // panel, so both work on one scheme selection.
        return NewColorAndFontPanel(schemesPanel, optionsPanel, previewPanel, displayName, null, page)
    }

    override fun getPanelDisplayName(): String {
        return page.displayName
    }

    override fun getPriority(): DisplayPriority {
        return DisplayPriority.LANGUAGE_SETTINGS
    }

    /**
     * Returns the page's class rather than the factory's own class.
     */
    override fun getOriginalClass(): Class<*> {
        return page.javaClass
    }
}
