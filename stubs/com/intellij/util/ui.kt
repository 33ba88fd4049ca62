// Stand-in for the host's scaled borders, theme colours and UI constants.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

object JBUI {
    object Borders {
        /**
         * Plain unscaled borders here, while the platform scales them with the UI.
         */
        fun empty(insets: Insets = Insets(0, 0, 0, 0)) = EmptyBorder(insets)

        fun empty(top: Int, left: Int, bottom: Int, right: Int) = EmptyBorder(top, left, bottom, right)
    }

    object CurrentTheme {
        object Popup {
            val BACKGROUND: Color? = UIManager.getColor("PopupMenu.background")
        }
    }
}

object UIUtil {
    fun getListCellPadding() = Insets(2, 6, 2, 6)
}
