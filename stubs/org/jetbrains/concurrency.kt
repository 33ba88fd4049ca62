// Stand-in for the host's promises: a resolved one.
package org.jetbrains.concurrency

class Promise<T>(private val value: T) {
    fun onSuccess(handler: (T) -> Unit) = apply { handler(value) }
}
