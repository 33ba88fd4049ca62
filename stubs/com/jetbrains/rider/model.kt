// Stand-in for the host's solution model: its extensions and the unit-test host's session signals.
package com.jetbrains.rider.model

import com.jetbrains.ide.model.popups.RdPopupWindowContextBase
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap

class Solution {
    private val extensions = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getOrCreateExtension(type: Class<T>): T = type.cast(extensions.computeIfAbsent(type) { type.getConstructor().newInstance() })
}

class RdUnitTestHost {
    val sessionManager = RdUnitTestSessionManager()
}

val Solution.rdUnitTestHost: RdUnitTestHost get() = getOrCreateExtension(RdUnitTestHost::class.java)

class RdUnitTestSessionManager {
    val openSession = Signal<RdUnitTestOpenSessionArgs>()
    val navigate = Signal<RdUnitTestNavigationToSessionArgs>()
}

class RdUnitTestOpenSessionArgs(val sessionId: String, val activate: Boolean)

class RdUnitTestNavigationToSessionArgs(val sessionId: String, val elementId: String, val activate: Boolean)

class TextControlId

class RdEditorInspectionWidgetPopupWindowContext(val textControlId: TextControlId) : RdPopupWindowContextBase()
