// Stand-in for the host's Disposer tree and user-data keys.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
    }

    // Disposes the children first, the last registered first, then the disposable itself.
    fun dispose(disposable: Disposable) {
        synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
        disposable.dispose()
    }
}

class Key<T>(val name: String)
