// Stand-in for the host's popup implementation and its factory.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import java.awt.KeyboardFocusManager
import java.awt.Point
import javax.swing.JComponent

class AbstractPopup(val content: JComponent, title: String?, onCancel: () -> Boolean) : JBPopup(onCancel) {
    val title: JComponent = TitlePanel(title)
}

/**
 * Unlike the host's factory, guessBestPopupLocation ignores its data context and goes only by the
 * focus owner.
 */
class PopupFactoryImpl : JBPopupFactory() {
    // Under the focused component, else at the screen's origin.
    fun guessBestPopupLocation(dataContext: DataContext): RelativePoint =
        RelativePoint(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.takeIf { it.isShowing }
            ?.let { Point(it.locationOnScreen.x, it.locationOnScreen.y + it.height) } ?: Point())

    companion object {
        val ANCHOR_POPUP_POINT = Key<RelativePoint>("ANCHOR_POPUP_POINT")
        val ANCHOR_POPUP_POSITION = Key<VisualPosition>("ANCHOR_POPUP_POSITION")

        fun getInstance() = JBPopupFactory.getInstance() as PopupFactoryImpl
    }
}
