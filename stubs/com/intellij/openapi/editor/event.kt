// Stand-in for the host's editor scrolling listener.
package com.intellij.openapi.editor.event

fun interface VisibleAreaListener {
    fun visibleAreaChanged(e: Any)
}
