/*
 * Lists the tests that cover an entity in a popup, and says where such a popup may be placed. The
 * list model mirrors the popup model's tests for a lifetime, inserting each test at the index the
 * view reports. The list renders each row as one line of text. It repaints when a test's status or
 * short message changes, and each subscription ends with that test's lifetime.
 */
package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.model.RdDotCoverCoveringTestsPopup
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList

/**
 * A popup is placed either at a relative point or relative to a component.
 */
sealed class PopupLocation

class PointPopupLocation(val point: RelativePoint) : PopupLocation()

class ComponentPopupLocation(val component: JComponent) : PopupLocation()

// Follows the popup model's tests for the lifetime.
class RiderDotCoverCoveringTestsListModel(lifetime: Lifetime, popupModel: RdDotCoverCoveringTestsPopup) : DefaultListModel<RdDotCoverCoveringTest>() {
  init {
    popupModel.tests.view(lifetime) { _, index, test -> add(index, test) }
  }
}

// Shows each test's presentation, status and short message, repainting as they change.
class RiderDotCoverCoveringTestsList(lifetime: Lifetime,
                                     listModel: RiderDotCoverCoveringTestsListModel,
                                     popupModel: RdDotCoverCoveringTestsPopup) : JList<RdDotCoverCoveringTest>(listModel) {
  init {
    cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
        val test = value as RdDotCoverCoveringTest
        // Example: presentation ParserTests.Fails, status Failed and message Expected 1 render as
        // ParserTests.Fails [Failed] Expected 1.
        val text = "${test.presentation} [${test.status.value}] ${test.shortMessage.value}"
        return super.getListCellRendererComponent(list, text, index, selected, focused)
      }
    }
    popupModel.tests.view(lifetime) { testLifetime, _, test ->
      test.status.change.advise(testLifetime) { repaint() }
      test.shortMessage.change.advise(testLifetime) { repaint() }
    }
  }
}
