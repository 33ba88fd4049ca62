// Stand-in for the IDE's backend, the other half that answers the plug-in's DotCoverModel: it serves a coverage tree
// and publishes covering-tests popups read from files, and prints the unit-test runs it is asked to start.
package host

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.RdDotCoverCoverageNode
import com.jetbrains.rider.model.RdDotCoverCoveringTest
import com.jetbrains.rider.model.RdDotCoverCoveringTestId
import com.jetbrains.rider.model.RdDotCoverCoveringTestsPopup
import com.jetbrains.rider.model.RdDotCoverCoveringTestsPopupWithContext
import com.jetbrains.rider.model.RdDotCoverLineMarkerPopupWindowContext
import com.jetbrains.rider.model.RdUnitTestCoveragePopupWindowContext
import com.jetbrains.rider.model.dotCoverModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import java.awt.Point
import java.nio.file.Files
import java.nio.file.Path

class Backend(project: Project) {
    private val model = project.solution.dotCoverModel
    private val tree = model.coverageTreeViewModel

    // Each node with its depth; a node's id is its line's index.
    @Volatile
    private var nodes = emptyList<Pair<Int, RdDotCoverCoverageNode>>()

    init {
        tree.getRoot.set { nodes.first().second }
        tree.getChildren.set { id ->
            val depth = nodes[id].first
            nodes.drop(id + 1).takeWhile { it.first > depth }.filter { it.first == depth + 1 }.map { it.second }
        }
    }

    // One node a line, indented by two spaces a level: a name, then its coverage percent.
    fun loadTree(file: Path) {
        nodes = Files.readAllLines(file).filter { it.isNotBlank() }.mapIndexed { id, line ->
            val text = line.trim()
            val node = RdDotCoverCoverageNode(id, text.substringBeforeLast(' '), text.substringAfterLast(' ').removeSuffix("%").toInt())
            (line.length - line.trimStart().length) / 2 to node
        }
        tree.treeStructureChanged.fire(Unit)
    }

    // The covered entity's name; tests, one a line: session id|element id|name|status|message; then the window
    // context: "point X Y" (a line marker's screen point) or "node ID" (a coverage tree node).
    fun publishPopup(file: Path) {
        val lines = Files.readAllLines(file).filter { it.isNotBlank() }
        val popup = RdDotCoverCoveringTestsPopup(lines.first())
        val statuses = lines.subList(1, lines.size - 1).map { line ->
            val (sessionId, elementId, name, status, message) = line.split("|", limit = 5)
            popup.tests.add(RdDotCoverCoveringTest(RdDotCoverCoveringTestId(sessionId, elementId), name, status, message))
            status
        }
        popup.failedTestCount.set(statuses.count { it == "Failed" })
        popup.outdatedTestCount.set(statuses.count { it == "Outdated" })
        popup.finished.set(true)
        val context = lines.last().split(' ')
        val windowContext = when (context[0]) {
            "point" -> RdDotCoverLineMarkerPopupWindowContext(Point(context[1].toInt(), context[2].toInt()))
            "node" -> RdUnitTestCoveragePopupWindowContext(context[1].toInt())
            else -> throw IllegalArgumentException("Unknown window context: ${lines.last()}")
        }
        model.coveringTestsPopupsHost.popups.add(RdDotCoverCoveringTestsPopupWithContext(popup, windowContext))
    }

    fun runTests(backendId: String, target: RiderUnitTestTarget) =
        println("backend: run ${target.operation} ${target.executor} ${target.scope} (backend id \"$backendId\")")
}
