// Stand-in for the host's editor implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import javax.swing.JScrollPane

abstract class EditorImpl : Editor {
    abstract val scrollPane: JScrollPane
}
