// Stand-in for the host's editor API (the host stand-in opens no editors).
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.util.Key

interface Editor {
    val scrollingModel: ScrollingModel

    fun <T> putUserData(key: Key<T>, value: T?)

    fun offsetToVisualPosition(offset: Int): VisualPosition
}

class VisualPosition(val line: Int, val column: Int)

interface ScrollingModel {
    fun addVisibleAreaListener(listener: VisibleAreaListener, disposable: Disposable)
}
