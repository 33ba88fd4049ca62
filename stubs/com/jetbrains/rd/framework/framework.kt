// Stand-in for the rd framework's tasks and their results.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.OptProperty
import java.util.concurrent.CancellationException

interface IRdTask<T> {
    val result: OptProperty<RdTaskResult<T>>
}

fun IRdTask<*>.isCanceled() = result.valueOrNull is RdTaskResult.Cancelled

sealed class RdTaskResult<out T> {
    class Success<T>(val value: T) : RdTaskResult<T>()
    class Cancelled : RdTaskResult<Nothing>()
    class Fault(val error: Throwable) : RdTaskResult<Nothing>()

    fun unwrap(): T = when (this) {
        is Success -> value
        is Cancelled -> throw CancellationException()
        is Fault -> throw RdFault(error)
    }
}

/**
 * Keeps only the cause and its message, unlike rd's fault, which also carries the reason's type
 * name and text.
 */
class RdFault(cause: Throwable) : RuntimeException(cause.message, cause)
