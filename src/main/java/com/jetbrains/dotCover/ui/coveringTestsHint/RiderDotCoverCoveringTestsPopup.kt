/*
 * Shows a popup listing the tests that cover a code element, driven by a protocol model whose
 * popup entries arrive through ProtocolListener. The public showPopup checks the license, waits
 * for the focused data context and turns the window context into a screen point or an anchor
 * component. The private showPopup then builds the list, toolbar, progress bar and content pane,
 * creates the JBPopup and attaches handlers for lifetime end, title layout, model changes,
 * navigation and editor scrolling. The popup appears immediately only if the model already has
 * tests or is still running; otherwise a model change shows it. Cancelling the popup fires the
 * model's close signal.
 */
package com.jetbrains.dotCover.ui.coveringTestsHint

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.EdtNoGetDataProvider
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.TitlePanel
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.dotCover.DotCoverBundle
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.dotCover.actions.frontendDataContext.getUnitTestCoverage
import com.jetbrains.dotCover.license.RiderDotCoverLicenseManager
import com.jetbrains.dotCover.ui.components.RiderDotCoverLicenseMessageBox
import com.jetbrains.dotCover.ui.solutionCoverage.getCoverageToolWindow
import com.jetbrains.ide.model.popups.RdEditorOffsetPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.swing.selectedItems
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.daemon.util.escapeString
import com.jetbrains.rdclient.daemon.util.wrapInHtml
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.rider.model.DotCoverModel
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.model.RdDotCoverCoveringTestsPopup
import com.jetbrains.rider.model.RdDotCoverLineMarkerPopupWindowContext
import com.jetbrains.rider.model.RdEditorInspectionWidgetPopupWindowContext
import com.jetbrains.rider.model.RdUnitTestCoveragePopupWindowContext
import com.jetbrains.rider.model.RdUnitTestNavigationToSessionArgs
import com.jetbrains.rider.model.RdUnitTestOpenSessionArgs
import com.jetbrains.rider.model.rdUnitTestHost
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.ui.components.ActiveComponentAdapter
import com.jetbrains.rider.unitTesting.actions.RiderUnitTestSplitAction
import com.jetbrains.rider.util.idea.getEditor
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import net.miginfocom.swing.MigLayout

/**
 * Project-level service, so each project has one instance, obtained through getInstance; popups it
 * shows are tied to the lifetimes passed in, not to the service.
 */
@Service(Service.Level.PROJECT)
class RiderDotCoverCoveringTestsPopup(private val project: Project) : LifetimedService() {
  /**
   * Holds the stateless builders used by showPopup and the string tables shared by every popup of
   * every project.
   */
  companion object {
    /**
     * Lookup table indexed by the low byte of an entry's first char; the value found is subtracted
     * from both running keys in decryptString for popupString lookups.
     */
    private val popupKeyTable = intArrayOf(
      53, 17, 6, 27, 135, 148, 74, 72, 117, 218,
      168, 98, 83, 130, 134, 133, 237, 245, 158, 59,
      244, 87, 18, 60, 220, 34, 255, 92, 212, 229,
      35, 154, 71, 38, 16, 249, 170, 195, 80, 222,
      215, 221, 142, 33, 111, 22, 199, 110, 32, 125,
      155, 247, 126, 84, 174, 20, 211, 41, 182, 100,
      48, 47, 127, 141, 175, 149, 11, 151, 144, 122,
      99, 1, 246, 169, 66, 180, 179, 9, 79, 39,
      102, 203, 123, 147, 205, 90, 132, 105, 13, 86,
      163, 172, 254, 15, 225, 162, 75, 0, 178, 192,
      143, 93, 156, 207, 114, 68, 54, 115, 227, 43,
      106, 171, 140, 150, 146, 118, 101, 201, 7, 138,
      208, 202, 128, 37, 167, 124, 241, 30, 36, 160,
      4, 96, 78, 113, 152, 204, 3, 81, 139, 23,
      65, 69, 223, 25, 14, 239, 63, 95, 5, 137,
      248, 88, 196, 120, 226, 165, 119, 189, 40, 77,
      184, 183, 121, 50, 164, 76, 206, 64, 49, 153,
      45, 232, 243, 94, 56, 191, 173, 210, 193, 234,
      26, 251, 8, 67, 31, 131, 166, 136, 181, 188,
      187, 200, 216, 116, 250, 209, 52, 89, 161, 186,
      73, 228, 61, 46, 224, 185, 82, 24, 112, 129,
      91, 108, 62, 157, 219, 19, 242, 104, 55, 97,
      103, 214, 70, 2, 253, 236, 240, 29, 57, 238,
      231, 177, 159, 197, 42, 145, 252, 44, 85, 194,
      28, 10, 107, 12, 217, 109, 51, 198, 233, 235,
      21, 176, 58, 213, 190, 230
    )

    /**
     * Same role as popupKeyTable, but used by companionString for the strings read inside the
     * companion.
     */
    private val companionKeyTable = intArrayOf(
      89, 134, 11, 209, 212, 18, 56, 40, 92, 108,
      167, 106, 65, 192, 150, 44, 87, 126, 102, 219,
      122, 252, 239, 162, 90, 157, 48, 131, 225, 138,
      210, 194, 242, 50, 148, 109, 222, 199, 154, 169,
      14, 33, 20, 185, 246, 136, 95, 233, 101, 142,
      110, 229, 81, 213, 175, 42, 80, 236, 117, 163,
      178, 144, 161, 29, 245, 2, 113, 241, 182, 23,
      216, 118, 15, 9, 128, 0, 190, 173, 3, 158,
      84, 230, 62, 32, 153, 105, 24, 39, 243, 237,
      88, 82, 77, 124, 253, 120, 135, 170, 140, 201,
      30, 195, 231, 217, 139, 111, 160, 141, 103, 53,
      235, 218, 168, 204, 203, 27, 76, 61, 147, 97,
      116, 6, 123, 94, 220, 68, 155, 196, 45, 152,
      171, 250, 248, 79, 187, 85, 176, 98, 130, 156,
      223, 35, 127, 91, 63, 125, 16, 25, 49, 206,
      146, 188, 93, 114, 183, 193, 13, 227, 46, 107,
      226, 186, 143, 240, 249, 234, 165, 197, 38, 17,
      57, 71, 202, 69, 54, 58, 200, 149, 22, 133,
      73, 244, 34, 151, 137, 12, 47, 52, 37, 211,
      99, 8, 228, 26, 70, 174, 232, 207, 51, 64,
      238, 177, 255, 251, 31, 159, 208, 180, 132, 83,
      172, 179, 184, 198, 121, 43, 166, 181, 115, 59,
      215, 189, 205, 221, 7, 5, 74, 86, 10, 72,
      247, 191, 254, 224, 104, 60, 67, 55, 78, 36,
      75, 214, 41, 28, 1, 21, 119, 4, 129, 100,
      96, 112, 145, 66, 164, 19
    )

    /**
     * Entries are index-aligned with decryptedPopupStrings, which has the same size of 12.
     */
    private val popupStrings = unpackStrings(12, intArrayOf(102, 119, 20, 57, 88, 74, 41), "", 7, "", 27)
    /**
     * Filled lazily by decryptString; a non-null slot means that entry was already decoded.
     */
    private val decryptedPopupStrings = arrayOfNulls<String>(12)
    private val companionStrings = unpackStrings(24, intArrayOf(1, 104, 46, 73, 37, 112, 49), "", 7, "", 12)
    /**
     * Cache for companionStrings, index-aligned with it, 24 slots.
     */
    private val decryptedCompanionStrings = arrayOfNulls<String>(24)

    // Splits the masked blobs into entries; every entry after the first one of a blob is prefixed by its length
    private fun unpackStrings(count: Int, mask: IntArray, firstBlob: String, firstLength: Int,
                              secondBlob: String, secondLength: Int): Array<String?> {
      val strings = arrayOfNulls<String>(count)
      var index = 0
      for ((blob, startLength) in listOf(firstBlob to firstLength, secondBlob to secondLength)) {
        if (blob.isEmpty()) continue
        var length = startLength
        var position = -1
        while (true) {
          // Skips the length char that the previous step read; for example, with a first length of
          // 7 the first entry covers chars 0 to 6, char 7 holds the next length, and the second
          // entry starts at 8.
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // Each char is xored with the mask entry at its position within the entry modulo 7, so
            // the mask restarts for every entry.
            chars[j] = (chars[j].code xor mask[j % 7]).toChar()
          }
          // Entries fill the result array in order across both blobs.
          strings[index++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          length = blob[position].code
        }
      }
      return strings
    }

    // Decodes the table entry selected by the slot and key, caching the result
    private fun decryptString(encrypted: Array<String?>, decrypted: Array<String?>, table: IntArray, mask: Int,
                              slot: Int, seed: Int, key: Int): String {
      // The index is slot xor key xor the table mask, kept to 16 bits, so a given slot and key
      // always reach the same cache entry.
      val index = (slot xor key xor mask) and 0xffff
      decrypted[index]?.let { return it }
      val chars = encrypted[index]?.toCharArray() ?: return ""
      // The first char's low byte selects the shift from the table, so the same seed and key give
      // different starting keys for different entries.
      val shift = table[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even-position chars start from the low byte of seed xor key and odd positions from the
      // next byte, each reduced by the shift; for instance a byte of 10 with a shift of 20 gives
      // -10, wrapped to 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and mixes in the char just decoded, so each
          // char's key depends on all earlier chars at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Caching means the table walk runs once per index; later calls return the interned string
      // directly.
      decrypted[index] = result
      return result
    }

    private fun popupString(slot: Int, seed: Int, key: Int): String =
      decryptString(popupStrings, decryptedPopupStrings, popupKeyTable, 0xffff89d1.toInt(), slot, seed, key)

    private fun companionString(slot: Int, seed: Int, key: Int): String =
      decryptString(companionStrings, decryptedCompanionStrings, companionKeyTable, 0xffffce1f.toInt(), slot, seed, key)

    /**
     * Returns the per-project service instance.
     */
    fun getInstance(project: Project): RiderDotCoverCoveringTestsPopup = project.service()

    /**
     * Toolbar actions read the list selection, so every selection change re-evaluates them; the
     * direct call at the end brings the toolbar in line before any change happens.
     */
    private fun adviseToolbarUpdate(lifetime: Lifetime, list: RiderDotCoverCoveringTestsList, toolbar: ActionToolbar) {
      list.selectedItems().change.advise(lifetime) {
        toolbar.updateActionsAsync()
      }

      toolbar.updateActionsAsync()
    }

    /**
     * Indeterminate progress bar whose visibility follows testsAreRunning for as long as the
     * lifetime lives.
     */
    private fun createRunningTestsProgress(lifetime: Lifetime, popupModel: RdDotCoverCoveringTestsPopup): JProgressBar {
      return JProgressBar().apply {
        isIndeterminate = true
        toolTipText = DotCoverBundle.message(companionString(2074969170 + 18648, 2074969170 + 7499, 82426937344820L.toInt()))
        popupModel.testsAreRunning.view(lifetime) { _, value -> isVisible = value }
      }
    }

    /**
     * Builds a MigLayout panel with the progress bar and a scroll pane around the list; the
     * horizontal scrollbar is disabled and the viewport gets the list cell padding instead of a
     * border.
     */
    private fun createContentPane(progress: JProgressBar, list: RiderDotCoverCoveringTestsList): JPanel {
      val key = 110639218665958L.toInt()
      return JPanel(MigLayout(companionString(-861129900 + 13479, -861129900 + 7713, key))).apply {
        add(progress, companionString(-861129900 + 13478, 861129900 - 14828, key))
        val scrollPane = JBScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        scrollPane.border = JBUI.Borders.empty()
        scrollPane.setViewportBorder(JBUI.Borders.empty(UIUtil.getListCellPadding()))
        scrollPane.verticalScrollBar.isOpaque = true
        add(scrollPane, companionString(-861129900 + 13481, -861129900 - 5091, key))
      }
    }

    /**
     * Looks the action group up by id and registers each action's shortcuts on the list, so they
     * fire while the list has focus; targetComponent makes the actions take their data context
     * from the list.
     */
    private fun createActionsToolbar(list: RiderDotCoverCoveringTestsList): ActionToolbar {
      val key = 38818801390749L.toInt()
      val actionsGroup = ActionManager.getInstance().getAction(companionString(-886950690 - 23127, -886950690 - 46188, key)) as DefaultActionGroup
      for (action in actionsGroup.childActionsOrStubs) {
        if (action is RiderUnitTestSplitAction) {
          // Shortcuts of the split button parts are registered on the list
          for (splitButtonPart in action.actionGroup.getChildren(null)) {
            splitButtonPart.registerCustomShortcutSet(list, null)
          }
        } else {
          action.registerCustomShortcutSet(list, null)
        }
      }

      val toolbar = ActionManager.getInstance().createActionToolbar(companionString(-886950690 - 23124, -886950690 - 38232, key), actionsGroup, true)
      toolbar.targetComponent = list
      return toolbar
    }

    /**
     * Rebuilds the HTML caption from the model and repacks, since the caption width changes the
     * popup size. Example: 3 tests, 1 failed, 0 outdated gives the plural count message followed
     * by the single-failure message.
     */
    private fun updateCaption(popup: JBPopup, popupModel: RdDotCoverCoveringTestsPopup) {
      val key = 81164188781392L.toInt()
      // A null or empty entity name falls back to a bundle message; otherwise the name is escaped
      // before going into HTML.
      val coverableItemName = popupModel.coveredEntityName.takeUnless { it.isNullOrEmpty() }.let { name ->
        if (name == null) DotCoverBundle.message(companionString(2103149220 + 17057, 2103149220 - 415, key)) else "" + escapeString(name) + ""
      }

      val testsCount = popupModel.tests.size
      // With no tests the caption has only the empty-list message and no status parts.
      if (testsCount == 0) {
        popup.setCaption(wrapInHtml(DotCoverBundle.message(companionString(2103149220 + 17056, -2103149220 - 14951, key), coverableItemName)))
        popup.pack(true, true)
        return
      }

      // Unset counts read as zero, so neither status part is added until the model reports a
      // value.
      val failedTestCount = popupModel.failedTestCount.valueOrDefault(0)
      val outdatedTestCount = popupModel.outdatedTestCount.valueOrDefault(0)

      val testsCountText = if (testsCount == 1) DotCoverBundle.message(companionString(2103149220 + 17055, 2103149220 + 23820, key), coverableItemName)
                           else DotCoverBundle.message(companionString(2103149220 + 17054, -2103149220 - 3573, key), coverableItemName, testsCount)

      // At most one failure part and one outdated part apply, because each pair tests == 1 and > 1
      // exclusively.
      val statusText =
        (if (failedTestCount == 1) DotCoverBundle.message(companionString(2103149220 + 17053, 2103149220 + 18146, key)) else "") +
        (if (failedTestCount > 1) DotCoverBundle.message(companionString(2103149220 + 17052, -2103149220 - 14179, key), failedTestCount) else "") +
        (if (outdatedTestCount == 1) DotCoverBundle.message(companionString(2103149220 + 17083, -2103149220 - 27866, key)) else "") +
        (if (outdatedTestCount > 1) DotCoverBundle.message(companionString(2103149220 + 17082, 2103149220 + 13433, key), outdatedTestCount) else "")

      popup.setCaption(wrapInHtml(testsCountText + statusText))
      popup.pack(true, true)
    }

    /**
     * Deferred to the event queue; the guard lets repeated signals through harmlessly, since a
     * visible or disposed popup is left alone.
     */
    private fun showIfNeeded(popup: JBPopup, popupLocation: PopupLocation) {
      SwingUtilities.invokeLater {
        if (popup.isVisible || popup.isDisposed) return@invokeLater

        when (popupLocation) {
          is PointPopupLocation -> {
            popup.show(popupLocation.point)
          }
          is ComponentPopupLocation -> {
            popup.showUnderneathOf(popupLocation.component)
          }
        }
      }
    }

    /**
     * Deferred repack so several model changes in one pass resize the popup after the list has
     * updated; a disposed popup is skipped.
     */
    private fun packPopupLater(popup: JBPopup) = SwingUtilities.invokeLater {
      if (popup.isDisposed) return@invokeLater
      popup.pack(true, true)
    }

    /**
     * Cancels the popup when the given lifetime terminates.
     */
    private fun setCancelOnTermination(popup: JBPopup, lifetime: Lifetime) = popup.apply {
      lifetime.onTermination {
        if (!isDisposed) {
          popup.cancel()
        }
      }
    }

    /**
     * Any change of the editor's visible area cancels the popup; passing the popup as parent
     * disposable removes the listener when the popup is disposed. With no editor nothing is
     * registered.
     */
    private fun setEditorScrollingListener(popup: JBPopup, editor: Editor?): JBPopup = popup.apply {
      if (editor == null) return popup
      val listener = VisibleAreaListener { popup.cancel() }
      editor.scrollingModel.addVisibleAreaListener(listener, popup)
    }

    /**
     * A mouse click on a row or Enter opens the test's unit test session, navigates to the test
     * element in it and cancels the popup. A click outside any row is ignored; with no selection
     * the event is consumed but the popup stays open.
     */
    private fun setNavigationHandler(popup: JBPopup, list: RiderDotCoverCoveringTestsList, project: Project): JBPopup {
      fun onNavigationEvent(e: InputEvent) {
        e.consume()
        val selectedTest = list.selectedValue ?: return

        val sessionId = selectedTest.id.sessionId
        project.solution.rdUnitTestHost.sessionManager.openSession.fire(RdUnitTestOpenSessionArgs(sessionId, true))
        project.solution.rdUnitTestHost.sessionManager.navigate.fire(RdUnitTestNavigationToSessionArgs(sessionId, selectedTest.id.elementId, true))
        popup.cancel()
      }

      list.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          if (list.locationToIndex(e.point) == -1) return
          onNavigationEvent(e)
        }
      })
      list.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
          if (e.keyCode == KeyEvent.VK_ENTER) {
            onNavigationEvent(e)
          }
        }
      })
      return popup
    }

    private fun setModelChangesHandler(popup: JBPopup,
                                       lifetime: Lifetime,
                                       popupModel: RdDotCoverCoveringTestsPopup,
                                       popupLocation: PopupLocation) = popup.apply {
      // Funnels the count changes, the finished flag and test additions into one handler that
      // refreshes the caption and shows the popup if needed.
      val updateCaptionAndShowPopupSignal = Signal<Int>()
      // Within apply the receiver is the popup, so this lifetime ends when either the given
      // lifetime ends or the popup is disposed.
      val myLifetime = lifetime.intersect(createLifetime())
      updateCaptionAndShowPopupSignal.advise(myLifetime) {
        updateCaption(popup, popupModel)
        showIfNeeded(popup, popupLocation)
      }

      popupModel.failedTestCount.change.flowInto(myLifetime, updateCaptionAndShowPopupSignal)
      popupModel.outdatedTestCount.change.flowInto(myLifetime, updateCaptionAndShowPopupSignal)
      // Only a change to true triggers a refresh; becoming unfinished does nothing.
      popupModel.finished.change.advise(myLifetime) {
        if (it) updateCaptionAndShowPopupSignal.fire(0)
      }

      // Each added test refreshes the caption and shows the popup, which is how a popup not shown
      // at creation appears once tests arrive. Removal, status and message changes only repack,
      // since they change row sizes.
      popupModel.tests.view(myLifetime) { testLifetime, _, test ->
        testLifetime.onTermination {
          packPopupLater(this)
        }
        test.status.change.advise(testLifetime) { packPopupLater(this) }
        test.shortMessage.change.advise(testLifetime) { packPopupLater(this) }
        updateCaptionAndShowPopupSignal.fire(0)
        packPopupLater(this)
      }
    }


    /**
     * Left-aligns the title label; the extra label padding is applied only in the classic UI.
     * Popups that are not AbstractPopup or have no TitlePanel are returned unchanged.
     */
    private fun patchPopupTitle(popup: JBPopup): JBPopup = popup.apply {
      if (this !is AbstractPopup) return popup
      val titlePanel = this.title as? TitlePanel ?: return popup
      titlePanel.label.horizontalAlignment = SwingConstants.LEFT
      if (ExperimentalUI.isNewUI()) return popup
      titlePanel.label.border = JBUI.Borders.empty(0, 2, 0, 10)
    }
  }

  /**
   * Entry point for a model popup. A license check result other than true shows the license
   * message box instead, with the flag telling whether the result was unknown (null) rather than
   * false.
   */
  fun showPopup(lifetime: Lifetime, popupModel: RdDotCoverCoveringTestsPopup, windowContext: RdPopupWindowContextBase) {
    val isLicenseValid = RiderDotCoverLicenseManager.getInstance().isLicenseValid()
    if (isLicenseValid != true) {
      RiderDotCoverLicenseMessageBox.show(isLicenseValid == null)
      return
    }

    val dataManager = DataManager.getInstance()
    // The data context is resolved asynchronously, so the lifetime is checked again in the
    // callback; a lifetime ended in the meantime shows nothing.
    dataManager.dataContextFromFocusAsync
      .onSuccess { dataContext ->
        if (lifetime.isNotAlive) return@onSuccess

        val popupLocation = when (windowContext) {
          is RdEditorOffsetPopupWindowContext -> {
            val editor = dataContext!!.getEditor() ?: return@onSuccess
            // Anchor the popup to the requested editor offset
            editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POINT, null)
            // The offset is converted to a visual position and stored on the editor, where
            // guessBestPopupLocation reads it to place the popup.
            val pos = editor.offsetToVisualPosition(windowContext.editorOffset)
            editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION, pos)
            val bestPopupLocation = PopupFactoryImpl.getInstance().guessBestPopupLocation(dataContext)
            PointPopupLocation(bestPopupLocation)
          }
          is RdDotCoverLineMarkerPopupWindowContext -> PointPopupLocation(
            RelativePoint(Point(windowContext.screenPoint.x, windowContext.screenPoint.y))
          )
          is RdEditorInspectionWidgetPopupWindowContext -> {
            // For the inspection widget the popup is shown under the status component of the
            // editor's scroll pane; a different editor or scroll pane type shows nothing.
            val editor = windowContext.textControlId.toEditor() as? EditorImpl ?: return@onSuccess
            val scrollPane = editor.scrollPane as? JBScrollPane ?: return@onSuccess
            ComponentPopupLocation(scrollPane.statusComponent)
          }
          is RdUnitTestCoveragePopupWindowContext -> {
            // The coverage view is taken from the focused context first, then from the selected
            // content of the coverage tool window; if neither has one, nothing is shown.
            val unitTestCoverage = dataContext!!.getUnitTestCoverage()
                                   ?: project.getCoverageToolWindow()
                                     ?.contentManager
                                     ?.selectedContent
                                     ?.component
                                     ?.let { dataManager.getDataContext(it).getUnitTestCoverage() }
                                   ?: return@onSuccess

            // Row bounds belong to the selected node, so a popup for another node is dropped
            // rather than placed at the wrong row.
            if (unitTestCoverage.selectedNodeId != windowContext.nodeId) {
              return@onSuccess
            }
            val targetRowBounds = unitTestCoverage.selectedRowBoundOnScreen ?: return@onSuccess
            // The bottom-left corner of the row, so the popup opens just below it.
            PointPopupLocation(RelativePoint(Point(targetRowBounds.x, targetRowBounds.y + targetRowBounds.height)))
          }
          else -> PointPopupLocation(PopupFactoryImpl.getInstance().guessBestPopupLocation(dataContext))
        }

        // The editor, possibly null, is passed only for the scrolling listener.
        showPopup(lifetime, popupModel, popupLocation, dataContext!!.getEditor())
      }
  }

  private fun showPopup(lifetime: Lifetime,
                        popupModel: RdDotCoverCoveringTestsPopup,
                        popupLocation: PopupLocation,
                        editor: Editor?): JBPopup {

    val listModel = RiderDotCoverCoveringTestsListModel(lifetime, popupModel)
    val list = RiderDotCoverCoveringTestsList(lifetime, listModel, popupModel).apply {
      this.border = JBUI.Borders.empty()

      // Speed search matches against the presentation and the short message joined together, so
      // typed text can hit either.
      TreeUIHelper.getInstance().installListSpeedSearch(this) { test ->
        "${(test as RdDotCoverCoveringTest).presentation}${test.shortMessage}"
      }
    }

    val progress = createRunningTestsProgress(lifetime, popupModel)

    val actionsToolbar = createActionsToolbar(list).also { adviseToolbarUpdate(lifetime, list, it) }
    val actionsToolbarComponent = actionsToolbar.component.apply {
      this.border = JBUI.Borders.empty()
      if (ExperimentalUI.isNewUI()) {
        this.background = JBUI.CurrentTheme.Popup.BACKGROUND
      }
    }
    // Wraps the toolbar so it appears as the popup's command button in the title area.
    val commandButton = ActiveComponentAdapter(actionsToolbarComponent)

    val contentPane = createContentPane(progress, list)

    // The list is the preferred focus component; cancelling by Escape, click outside or window
    // deactivation all go through the cancel callback.
    val popup = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(contentPane, list)
      .setTitle(DotCoverBundle.message(popupString(-1888325490 - 61157, -1888325490 - 48473, 78359271704701L.toInt())))
      .setCommandButton(commandButton)
      .setMovable(true)
      .setResizable(true)
      .setRequestFocus(true)
      .setFocusable(true)
      .setMayBeParent(true)
      .setFocusOwners(arrayOf<Component>(list))
      .setModalContext(true)
      .setLocateWithinScreenBounds(true)
      .setCancelKeyEnabled(true)
      .setCancelOnWindowDeactivation(true)
      .setCancelOnClickOutside(true)
      .setCancelCallback {
        // Notifies the model that the popup closed; returning true lets the cancel proceed.
        popupModel.close.fire(Unit)
        true
      }
      .createPopup()

    // Handlers are attached after createPopup because they need the popup; the lifetime and
    // scrolling hooks cancel it, and the navigation handler cancels it after navigating.
    setCancelOnTermination(popup, lifetime)
    patchPopupTitle(popup)
    setModelChangesHandler(popup, lifetime, popupModel, popupLocation)
    setNavigationHandler(popup, list, project)
    setEditorScrollingListener(popup, editor)

    // Actions asking the popup for data get a snapshot of the list's UI data.
    popup.setDataProvider(EdtNoGetDataProvider { sink ->
      DataSink.uiDataSnapshot(sink, list)
    })

    // A model already finished with no tests is not shown here; otherwise the caption is set
    // before the first show.
    if (popupModel.tests.size > 0 || !popupModel.finished.valueOrDefault(false)) {
      updateCaption(popup, popupModel)
      showIfNeeded(popup, popupLocation)
    }
    return popup
  }

  /**
   * Shows a popup for each entry added to the host's popup collection, using that entry's lifetime
   * so removing the entry cancels the popup. Does nothing when the dotCover service is
   * unavailable.
   */
  class ProtocolListener : SolutionExtListener<DotCoverModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: DotCoverModel) {
      if (!RiderDotCoverService.isAvailable()) return

      model.coveringTestsPopupsHost.popups.view(lifetime) { lt, _, popupWithContext ->
        getInstance(session.project).showPopup(lt, popupWithContext.popup, popupWithContext.windowContext)
      }
    }
  }
}
