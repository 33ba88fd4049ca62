// Stand-in for the rd library's lifetimes: termination actions run once, in reverse order.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
    @Volatile
    var isAlive = true
        private set
    private val actions = ArrayList<() -> Unit>()

    fun onTermination(action: () -> Unit) {
        if (this === Eternal) return
        synchronized(actions) {
            if (isAlive) {
                actions.add(action)
                return
            }
        }
        action()
    }

    protected fun terminateLifetime() {
        val toRun = synchronized(actions) {
            if (!isAlive) return
            isAlive = false
            actions.reversed().also { actions.clear() }
        }
        // If an action throws, the actions after it never run, whereas rd logs the error and goes
        // on.
        toRun.forEach { it() }
    }

    fun createNested() = LifetimeDefinition().also { onTermination(it::terminate) }

    companion object {
        val Eternal = Lifetime()
    }
}

class LifetimeDefinition : Lifetime() {
    fun terminate() = terminateLifetime()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { other.onTermination(it::terminate) }
