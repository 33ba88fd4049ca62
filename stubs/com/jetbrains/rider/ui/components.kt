// Stand-in for the host's adapter of a component to a popup's command button.
package com.jetbrains.rider.ui.components

import com.intellij.ui.ActiveComponent
import javax.swing.JComponent

class ActiveComponentAdapter(override val component: JComponent) : ActiveComponent
