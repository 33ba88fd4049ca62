/*
 * Edits one colour-scheme entry. Reset loads the descriptor's current colour from its scheme into
 * the chooser, and apply writes the chooser's colour back under the same key.
 */
package com.jetbrains.dotCover.settings

import com.intellij.application.options.colors.ColorAndFontDescription
import com.intellij.application.options.colors.ColorDescriptionPanel
import com.intellij.openapi.editor.colors.EditorColorsScheme
import java.awt.BorderLayout
import javax.swing.JColorChooser
import javax.swing.JPanel

// Shows the selected descriptor's colour in a colour chooser.
class RiderDotCoverColorPanel : JPanel(BorderLayout()), ColorDescriptionPanel {
    private val chooser = JColorChooser()

    init {
        add(chooser)
    }

    override val panel get() = this

    override fun reset(description: ColorAndFontDescription) {
        chooser.color = description.scheme.getColor(description.descriptor.key)
    }

    override fun apply(description: ColorAndFontDescription, scheme: EditorColorsScheme) {
        // The colour goes into the scheme passed here, which need not be the one that reset read
        // from.
        scheme.setColor(description.descriptor.key, chooser.color)
    }
}
