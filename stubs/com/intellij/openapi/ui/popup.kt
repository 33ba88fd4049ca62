// Stand-in for the host's popups: a popup prints its caption when it is shown.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.EdtNoGetDataProvider
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ActiveComponent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.Component
import javax.swing.JComponent

abstract class JBPopup(private val onCancel: () -> Boolean) : Disposable {
    var isVisible = false
        private set
    var isDisposed = false
        private set
    private var caption = ""

    fun setCaption(caption: String) {
        this.caption = caption
    }

    /**
     * Does nothing here, while the platform's pack resizes the popup to its content's preferred
     * size in the given directions.
     */
    fun pack(width: Boolean, height: Boolean) {}

    fun show(point: RelativePoint) {
        isVisible = true
        println("[popup at ${point.point.x},${point.point.y}] $caption")
    }

    fun showUnderneathOf(component: Component) = show(RelativePoint(component.location))

    fun cancel() {
        if (onCancel()) Disposer.dispose(this)
    }

    override fun dispose() {
        isVisible = false
        isDisposed = true
    }

    fun setDataProvider(provider: EdtNoGetDataProvider) {}
}

class ComponentPopupBuilder(private val content: JComponent) {
    private var title: String? = null
    private var cancelCallback: () -> Boolean = { true }

    fun setTitle(title: String?) = apply { this.title = title }
    /**
     * These setters ignore their argument and return the builder unchanged, while the platform's
     * builder applies each option to the popup it creates.
     */
    fun setCommandButton(button: ActiveComponent) = this
    fun setMovable(movable: Boolean) = this
    fun setResizable(resizable: Boolean) = this
    fun setRequestFocus(requestFocus: Boolean) = this
    fun setFocusable(focusable: Boolean) = this
    fun setMayBeParent(mayBeParent: Boolean) = this
    fun setFocusOwners(focusOwners: Array<Component>) = this
    fun setModalContext(modal: Boolean) = this
    fun setLocateWithinScreenBounds(within: Boolean) = this
    fun setCancelKeyEnabled(enabled: Boolean) = this
    fun setCancelOnWindowDeactivation(cancel: Boolean) = this
    fun setCancelOnClickOutside(cancel: Boolean) = this
    fun setCancelCallback(callback: () -> Boolean) = apply { cancelCallback = callback }
    fun createPopup(): JBPopup = AbstractPopup(content, title, cancelCallback)
}

abstract class JBPopupFactory {
    fun createComponentPopupBuilder(content: JComponent, preferredFocus: JComponent?) = ComponentPopupBuilder(content)

    companion object {
        private val instance = PopupFactoryImpl()

        fun getInstance(): JBPopupFactory = instance
    }
}
