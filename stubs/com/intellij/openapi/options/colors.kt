// Stand-in for the host's colour settings page type.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.ColorKey

class ColorDescriptor(val displayName: String, val key: ColorKey)

interface ColorSettingsPage {
    val displayName: String
    val colorDescriptors: Array<ColorDescriptor>
}
