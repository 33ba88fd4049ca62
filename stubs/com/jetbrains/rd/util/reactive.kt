// Stand-in for the rd library's reactive types: signals, properties, optional properties and viewable lists, in-process.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CopyOnWriteArrayList

interface IScheduler {
    fun queue(action: () -> Unit)
}

class Signal<T> {
    private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (lifetime.isNotAlive) return
        handlers.add(handler)
        lifetime.onTermination { handlers.remove(handler) }
    }

    fun fire(value: T) = handlers.forEach { it(value) }

    companion object {
        fun Void() = Signal<Unit>()
    }
}

fun <T> Signal<T>.flowInto(lifetime: Lifetime, target: Signal<T>) = advise(lifetime) { target.fire(it) }

class Property<T>(initial: T) {
    val change = Signal<T>()

    @Volatile
    var value = initial
        set(value) {
            if (field == value) return
            field = value
            change.fire(value)
        }

    // Calls the handler for the current value and each new one, under a lifetime that ends when the value changes.
    fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
        var current = lifetime.createNested()
        handler(current, value)
        change.advise(lifetime) {
            current.terminate()
            current = lifetime.createNested()
            handler(current, it)
        }
    }
}

class OptProperty<T : Any> {
    val change = Signal<T>()

    @Volatile
    var valueOrNull: T? = null
        private set

    fun set(value: T) {
        valueOrNull = value
        change.fire(value)
    }
}

val OptProperty<*>.hasValue: Boolean get() = valueOrNull != null

val <T : Any> OptProperty<T>.valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("Property has no value")

fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

class ViewableList<T> {
    private val items = ArrayList<T>()
    private val added = Signal<Int>()

    val size: Int get() = items.size

    @Synchronized
    fun add(item: T) {
        items.add(item)
        added.fire(items.lastIndex)
    }

    // Calls the handler for each item there is and each one added while the lifetime lasts.
    @Synchronized
    fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
        items.indices.forEach { handler(lifetime, it, items[it]) }
        added.advise(lifetime) { handler(lifetime, it, items[it]) }
    }
}
