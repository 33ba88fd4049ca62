// Stand-in for the host's UI helpers, its colours and its licensing facade.
package com.intellij.ui

import java.awt.Color
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

class JBColor(regular: Color, dark: Color) : Color(regular.rgb)

object ExperimentalUI {
    fun isNewUI() = false
}

class TitlePanel(text: String?) : JPanel() {
    val label = JLabel(text).also { add(it) }
}

object TreeUIHelper {
    fun getInstance() = this

    fun installListSpeedSearch(list: JList<*>, convertor: (Any) -> String) {}
}

interface ActiveComponent {
    val component: JComponent
}

// The host's licensing facade: it confirms no licence, for any product.
class LicensingFacade private constructor() {
    fun getConfirmationStamp(productCode: String): String? = null

    companion object {
        private val instance = LicensingFacade()

        fun getInstance(): LicensingFacade? = instance
    }
}
