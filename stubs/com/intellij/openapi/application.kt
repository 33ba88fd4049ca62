// Stand-in for the host's application: a service container whose pending write action the host can set.
package com.intellij.openapi.application.ex

import com.intellij.openapi.components.ComponentManager

class ApplicationEx : ComponentManager() {
    @Volatile
    var isWriteActionPending = false
}

object ApplicationManagerEx {
    private val application = ApplicationEx()

    fun getApplicationEx() = application
}
