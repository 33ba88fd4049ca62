/*
 * Tests the coverage tree model against a local DotCoverModel whose backend calls the tests answer
 * themselves, plus one end-to-end run through the launcher. Calls into the model go through its
 * invoker and wait up to ten seconds, and each test disposes the model afterwards. The cases cover
 * comparator sorting, caching of a node reached by two paths, a backend fault reaching the caller,
 * and cancellation while a write action is pending.
 */
package com.jetbrains.dotCover

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.jetbrains.dotCover.ui.coverageTree.RiderDotCoverCoverageTreeModel
import com.jetbrains.rd.framework.RdFault
import com.jetbrains.rider.model.DotCoverModel
import com.jetbrains.rider.model.RdDotCoverCoverageNode
import host.runHost
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CoverageJobTest {
    private val dotCoverModel = DotCoverModel()
    private val backend = dotCoverModel.coverageTreeViewModel
    private val model = RiderDotCoverCoverageTreeModel(backend, dotCoverModel.coverageTreeSearch)

    @AfterEach
    fun dispose() = Disposer.dispose(model)

    /**
     * Runs the block on the model's invoker and hands back its value or exception as a Result. get
     * throws a TimeoutException if the invoker has not run the block within ten seconds.
     */
    private fun <T> onInvoker(block: () -> T): Result<T> {
        val result = CompletableFuture<Result<T>>()
        model.getInvoker().invoke { result.complete(runCatching(block)) }
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun node(id: Int, name: String) = RdDotCoverCoverageNode(id, name, 0)

    @Test
    fun `the tool window shows the backend's tree and reloads it when the structure changes`(@TempDir dir: Path) {
        // Each file is one tree, with name then percent and two more spaces of indent per level.
        // The launcher is expected to print the first tree, then reloaded:, then the second.
        val first = Files.writeString(dir.resolve("first.txt"), "Solution 62\n  Core 80\n    Parser 100\n  App 40\n")
        val second = Files.writeString(dir.resolve("second.txt"), "Solution 70\n  App 50\n")
        assertEquals(
            listOf("Solution 62%", "  Core 80%", "    Parser 100%", "  App 40%", "reloaded:", "Solution 70%", "  App 50%"),
            runHost("coverage", "$first", "$second").lines())
    }

    @Test
    fun `children are sorted by the comparator and a node reached twice comes from the cache`() {
        backend.getRoot.set { node(0, "root") }
        // Node 0 has children b and a. Every other id gets one child with id 3, so a and b share
        // it.
        backend.getChildren.set { id -> if (id == 0) listOf(node(1, "b"), node(2, "a")) else listOf(node(3, "shared")) }
        // The comparator is set on the Swing thread before any children are fetched.
        SwingUtilities.invokeAndWait { model.comparator = compareBy { it.toString() } }
        val (a, b) = onInvoker { model.getChildren(model.getChildren(model.root).single()) }.getOrThrow()
        assertEquals(listOf("a 0%", "b 0%"), listOf("$a", "$b"))
        assertSame(onInvoker { model.getChildren(a).single() }.getOrThrow(), onInvoker { model.getChildren(b).single() }.getOrThrow())
    }

    @Test
    fun `a fault in the backend's handler reaches the caller`() {
        backend.getRoot.set { throw IllegalStateException("no solution") }
        val error = onInvoker { model.getChildren(model.root) }.exceptionOrNull()
        assertEquals("no solution", assertInstanceOf(RdFault::class.java, error).cause?.message)
    }

    @Test
    fun `a pending write action cancels the wait for the backend`() {
        val reply = CountDownLatch(1)
        // The handler blocks until the finally block releases it, so the call can only end by
        // being cancelled.
        backend.getRoot.set { reply.await(); node(0, "root") }
        val application = ApplicationManagerEx.getApplicationEx()
        application.isWriteActionPending = true
        try {
            assertInstanceOf(ProcessCanceledException::class.java, onInvoker { model.getChildren(model.root) }.exceptionOrNull())
        } finally {
            application.isWriteActionPending = false
            reply.countDown()
        }
    }
}
