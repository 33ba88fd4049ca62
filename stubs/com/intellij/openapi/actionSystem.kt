// Stand-in for the host's action system: actions, their presentation, groups, toolbars and data contexts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel

class Presentation {
    var isEnabled = true
    var isVisible = true
    var isEnabledAndVisible
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }
}

class AnActionEvent(val project: Project?, val presentation: Presentation = Presentation())

abstract class AnAction {
    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    /**
     * Binds nothing in this stub. The host registers the action's shortcut on the component.
     */
    fun registerCustomShortcutSet(component: JComponent?, parentDisposable: Disposable?) {}
}

abstract class ActionGroup : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
    val childActionsOrStubs: Array<AnAction> = arrayOf(*actions)

    override fun getChildren(e: AnActionEvent?) = childActionsOrStubs
}

class ActionToolbar(val group: ActionGroup) {
    var targetComponent: JComponent? = null
    val component: JComponent = JPanel()

    /**
     * Empty in this stub. The host's toolbar recomputes each action's presentation, which calls
     * update.
     */
    fun updateActionsAsync() {}
}

class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun registerAction(id: String, action: AnAction) {
        actions[id] = action
    }

    fun getAction(id: String): AnAction? = actions[id]

    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean) = ActionToolbar(group)

    companion object {
        private val instance = ActionManager()

        fun getInstance() = instance
    }
}

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

class DataKey<T> private constructor(val name: String) {
    companion object {
        fun <T> create(name: String) = DataKey<T>(name)
    }
}

fun interface DataProvider {
    fun getData(dataId: String): Any?
}

interface DataSink {
    companion object {
        /**
         * Fills nothing in this stub, unlike the host, which collects the component's data into
         * the sink.
         */
        fun uiDataSnapshot(sink: DataSink, component: JComponent) {}
    }
}

fun interface EdtNoGetDataProvider {
    fun dataSnapshot(sink: DataSink)
}
