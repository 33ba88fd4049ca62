// Stand-in for the rd framework's calls: the other side's handler runs on the backend's thread, as if the reply came from another process.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.hasValue
import java.util.concurrent.Executors

class RpcTimeouts(val warnAwaitTimeMs: Long, val errorAwaitTimeMs: Long)

class RdCall<TReq, TRes> {
    @Volatile
    private var handler: ((TReq) -> TRes)? = null

    // Called by the other side: answers each request.
    fun set(handler: (TReq) -> TRes) {
        this.handler = handler
    }

    // Completes the task with the handler's value, a fault when it throws, or canceled when the lifetime ends first.
    fun start(lifetime: Lifetime, request: TReq, responseScheduler: IScheduler): IRdTask<TRes> {
        val task = object : IRdTask<TRes> {
            override val result = OptProperty<RdTaskResult<TRes>>()

            fun complete(value: RdTaskResult<TRes>) = synchronized(this) {
                if (!result.hasValue) result.set(value)
            }
        }
        lifetime.onTermination { task.complete(RdTaskResult.Cancelled()) }
        otherSide.execute {
            val reply: RdTaskResult<TRes> = try {
                RdTaskResult.Success(handler!!(request))
            } catch (e: Throwable) {
                RdTaskResult.Fault(e)
            }
            responseScheduler.queue { task.complete(reply) }
        }
        return task
    }

    private companion object {
        val otherSide = Executors.newSingleThreadExecutor { Thread(it, "backend").apply { isDaemon = true } }
    }
}
