// Stand-in for the host's tool windows: registering one has its factory fill it.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap

class ToolWindow(val id: String) {
    val contentManager = ContentManager()
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindowManager(private val project: Project) {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    fun getToolWindow(id: String): ToolWindow? = windows[id]

    /**
     * Calls the factory right away and silently replaces any window already under this id, whereas
     * the host fills a tool window's content lazily.
     */
    fun registerToolWindow(id: String, factory: ToolWindowFactory) =
        ToolWindow(id).also {
            windows[id] = it
            factory.createToolWindowContent(project, it)
        }

    companion object {
        fun getInstance(project: Project): ToolWindowManager = project.service()
    }
}
