// Stand-in for the rd library's threading helpers.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IScheduler
import java.time.Duration

object SpinWait {
    // Waits until the condition holds (true), the timeout passes or the lifetime ends (false).
    fun spinUntil(lifetime: Lifetime, timeout: Duration, condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeout.toNanos()
        while (!condition()) {
            if (lifetime.isNotAlive || System.nanoTime() > deadline) return false
            Thread.sleep(1)
        }
        return true
    }
}

object SynchronousScheduler : IScheduler {
    override fun queue(action: () -> Unit) = action()
}
