/*
 * Defines two color keys for the covered and uncovered parts of a coverage percent bar, each with
 * a light-theme and a dark-theme default. A settings page lists both keys under localized names.
 */
package com.jetbrains.dotCover.settings

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.ui.JBColor
import com.jetbrains.dotCover.DotCoverBundle
import java.awt.Color

/**
 * JBColor uses the first color under light themes and the second under dark themes.
 */
val PERCENT_BAR_COVERED_KEY: ColorKey = ColorKey.createColorKey("",
    JBColor(Color(0xab, 0xd9, 0x8d), Color(0x57, 0x73, 0x45)))
val PERCENT_BAR_UNCOVERED_KEY: ColorKey = ColorKey.createColorKey("",
    JBColor(Color(0xe4, 0xe8, 0xeb), Color(0x3b, 0x3e, 0x40)))

class RiderDotCoverColorsPage : ColorSettingsPage {
    override val displayName: String = DotCoverBundle.message("settings.colors.displayName")
    override val colorDescriptors = arrayOf(
        ColorDescriptor(DotCoverBundle.message("settings.colors.covered"), PERCENT_BAR_COVERED_KEY),
        ColorDescriptor(DotCoverBundle.message("settings.colors.uncovered"), PERCENT_BAR_UNCOVERED_KEY))
}
