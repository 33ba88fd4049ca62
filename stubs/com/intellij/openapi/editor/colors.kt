// Stand-in for the host's colour keys and colour scheme: a colour per key object, else the key's default.
package com.intellij.openapi.editor.colors

import java.awt.Color

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
    companion object {
        fun createColorKey(externalName: String, defaultColor: Color?) = ColorKey(externalName, defaultColor)
    }
}

class EditorColorsScheme {
    private val colors = HashMap<ColorKey, Color?>()

    fun getColor(key: ColorKey): Color? = if (key in colors) colors[key] else key.defaultColor

    fun setColor(key: ColorKey, color: Color?) {
        colors[key] = color
    }
}

object EditorColorsManager {
    val globalScheme = EditorColorsScheme()

    fun getInstance() = this
}
