// Stand-in for the host's solution extension listener: called with the solution's model extension once it exists.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface SolutionExtListener<T : Any> {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}
