// Stand-in for the host's scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

class JBScrollPane(view: Component, vsbPolicy: Int, hsbPolicy: Int) : JScrollPane(view, vsbPolicy, hsbPolicy) {
    val statusComponent: JComponent = JPanel()
}
