// Stand-in for the host's tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?) : Disposable {
    override fun dispose() {}
}

class ContentManager {
    var selectedContent: Content? = null

    fun addContent(content: Content) {
        // Keeps only the first content, as the selection, while the platform keeps every content
        // added.
        if (selectedContent == null) selectedContent = content
    }
}

object ContentFactory {
    fun getInstance() = this

    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)
}
