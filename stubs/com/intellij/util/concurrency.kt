// Stand-in for the host's invokers: the event thread, or one background thread of each invoker's own.
package com.intellij.util.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

abstract class Invoker {
    abstract val isValidThread: Boolean

    abstract fun invokeLater(task: Runnable)

    // Runs the task at once on a valid thread, else later on the invoker's thread.
    fun invoke(task: Runnable) = if (isValidThread) run(task) else invokeLater(task)

    protected fun run(task: Runnable) {
        try {
            task.run()
        } catch (e: ProcessCanceledException) {
            // a canceled task is dropped
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        fun forEventDispatchThread(parent: Disposable): Invoker = object : Invoker() {
            override val isValidThread get() = SwingUtilities.isEventDispatchThread()

            override fun invokeLater(task: Runnable) = SwingUtilities.invokeLater { run(task) }
        }

        fun forBackgroundThreadWithReadAction(parent: Disposable): Invoker = object : Invoker() {
            private var thread: Thread? = null
            private val executor = Executors.newSingleThreadExecutor { Thread(it, "Invoker").apply { isDaemon = true; thread = this } }

            override val isValidThread get() = Thread.currentThread() === thread

            override fun invokeLater(task: Runnable) = executor.execute { run(task) }
        }
    }
}

interface InvokerSupplier {
    fun getInvoker(): Invoker
}
