/*
 * Builds the coverage tool window and the panel in it. The factory takes the solution's coverage
 * model and wraps its tree view and search models in a tree model. It loads that model
 * asynchronously through AsyncTreeModel and ties the tree model's disposal to the window content.
 * The panel shows the tree and answers the unit-test coverage data key with itself, so actions can
 * read the selected node's id and its row's screen bounds.
 */
package com.jetbrains.dotCover.ui.solutionCoverage

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.tree.AsyncTreeModel
import com.jetbrains.dotCover.actions.frontendDataContext.UNIT_TEST_COVERAGE
import com.jetbrains.dotCover.ui.coverageTree.RiderDotCoverCoverageTreeModel
import com.jetbrains.dotCover.ui.coverageTree.RiderDotCoverCoverageTreeNode
import com.jetbrains.rider.model.dotCoverModel
import com.jetbrains.rider.projectView.solution
import java.awt.BorderLayout
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeModel

const val COVERAGE_TOOL_WINDOW_ID = "Unit Test Coverage"

/**
 * Null when no tool window with this id is registered for the project.
 */
fun Project.getCoverageToolWindow(): ToolWindow? = ToolWindowManager.getInstance(this).getToolWindow(COVERAGE_TOOL_WINDOW_ID)

class RiderDotCoverCoverageToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val model = project.solution.dotCoverModel
        val treeModel = RiderDotCoverCoverageTreeModel(model.coverageTreeViewModel, model.coverageTreeSearch)
        val content = ContentFactory.getInstance().createContent(RiderDotCoverCoveragePanel(AsyncTreeModel(treeModel, treeModel)), null, false)
        Disposer.register(content, treeModel)
        toolWindow.contentManager.addContent(content)
    }
}

// The coverage tree; tells the covering-tests popup which node is selected and where its row is.
class RiderDotCoverCoveragePanel(treeModel: TreeModel) : JPanel(BorderLayout()), DataProvider {
    val tree = JTree(treeModel).apply { isRootVisible = false }

    init {
        add(JScrollPane(tree))
    }

    /**
     * Null when nothing is selected or the selected object is not a coverage tree node.
     */
    val selectedNodeId: Int? get() = (tree.lastSelectedPathComponent as? RiderDotCoverCoverageTreeNode)?.id

    val selectedRowBoundOnScreen: Rectangle?
        get() = tree.selectionPath?.let(tree::getPathBounds)?.apply {
            val corner = location
            SwingUtilities.convertPointToScreen(corner, tree)
            location = corner
        }

    override fun getData(dataId: String) = if (dataId == UNIT_TEST_COVERAGE.name) this else null
}
