/*
 * Declares the coverage protocol model attached to the solution. It holds the tree view model,
 * which the tree model asks for the root and for children by node id and which signals structure
 * and data changes. It also holds the search signal and the host list of covering-tests popups.
 * Each popup carries the covered entity's name, its tests with live status and message, counts,
 * flags and a close signal. A window context says where it opens: at a screen point for a line
 * marker, or at a node id for the coverage tree.
 */
package com.jetbrains.rider.model

import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import java.awt.Point

// The plug-in's part of the solution model, shared with the backend.
class DotCoverModel {
    val coverageTreeViewModel = RdDotCoverCoverageTreeViewModel()
    val coverageTreeSearch = RdDotCoverCoverageTreeSearch()
    val coveringTestsPopupsHost = RdDotCoverCoveringTestsPopupsHost()
}

val Solution.dotCoverModel: DotCoverModel get() = getOrCreateExtension(DotCoverModel::class.java)

class RdDotCoverCoverageNode(val id: Int, val name: String, val coveragePercent: Int)

class RdDotCoverCoverageTreeViewModel {
    val treeStructureChanged = Signal.Void()
    val treeDataChanged = Signal.Void()
    val getRoot = RdCall<Unit, RdDotCoverCoverageNode>()
    val getChildren = RdCall<Int, List<RdDotCoverCoverageNode>>()
}

class RdDotCoverCoverageTreeSearch {
    val searchIsFinished = Signal.Void()
}

class RdDotCoverCoveringTestsPopupsHost {
    val popups = ViewableList<RdDotCoverCoveringTestsPopupWithContext>()
}

class RdDotCoverCoveringTestsPopupWithContext(val popup: RdDotCoverCoveringTestsPopup, val windowContext: RdPopupWindowContextBase)

class RdDotCoverCoveringTestsPopup(val coveredEntityName: String?) {
    val tests = ViewableList<RdDotCoverCoveringTest>()
    val failedTestCount = OptProperty<Int>()
    val outdatedTestCount = OptProperty<Int>()
    val finished = OptProperty<Boolean>()
    val testsAreRunning = Property(false)
    val close = Signal.Void()
}

class RdDotCoverCoveringTestId(val sessionId: String, val elementId: String)

/**
 * The status and shortMessage arguments seed properties, and the covering-tests list repaints
 * whenever those properties change.
 */
class RdDotCoverCoveringTest(val id: RdDotCoverCoveringTestId, val presentation: String, status: String, shortMessage: String) {
    val status = Property(status)
    val shortMessage = Property(shortMessage)
}

class RdDotCoverLineMarkerPopupWindowContext(val screenPoint: Point) : RdPopupWindowContextBase()

class RdUnitTestCoveragePopupWindowContext(val nodeId: Int) : RdPopupWindowContextBase()
