// Stand-in for the host's editor lookup in a data context.
package com.jetbrains.rider.util.idea

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

fun DataContext.getEditor() = getData("editor") as Editor?
