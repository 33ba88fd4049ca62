// The host stand-in's launcher: plays the IDE that loads the plug-in through META-INF/plugin.xml, opens a project
// with its solution model, and drives the job named on the command line, printing what the user would see.
package host

import com.intellij.application.options.colors.NewColorAndFontPanel
import com.intellij.application.options.colors.OptionsPanelImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.tree.TreeModelAdapter
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.projectView.solution
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.lang.reflect.ParameterizedType
import java.nio.file.Path
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

fun main(args: Array<String>) {
    val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Backend::class.java.getResourceAsStream("/META-INF/plugin.xml"))
    fun registered(tag: String) = plugin.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
    fun create(element: Element, attribute: String): Any = Class.forName(element.getAttribute(attribute)).getConstructor().newInstance()

    val project = Project()
    val backend = project.service<Backend>()
    for (element in registered("solutionExtListener")) {
        @Suppress("UNCHECKED_CAST")
        val listener = create(element, "implementation") as SolutionExtListener<Any>
        val modelType = (listener.javaClass.genericInterfaces[0] as ParameterizedType).actualTypeArguments[0] as Class<*>
        // Each listener gets Lifetime.Eternal, which never ends, unlike the IDE, which ends a
        // session's lifetime when that session closes.
        listener.extensionCreated(Lifetime.Eternal, ClientProjectSession(project), project.solution.getOrCreateExtension(modelType))
    }

    when (args.firstOrNull()) {
        "actions" -> {
            val shown = registered("action").map { it.getAttribute("id") to create(it, "class") as AnAction }.filter { (id, action) ->
                ActionManager.getInstance().registerAction(id, action)
                val e = AnActionEvent(project)
                action.update(e)
                println("$id visible=${e.presentation.isVisible} enabled=${e.presentation.isEnabled}")
                e.presentation.isEnabledAndVisible
            }
            // Runs the shown actions with no user input, all of them when no id is given, while
            // the IDE performs an action only when the user invokes it.
            shown.filter { args.size < 2 || it.first == args[1] }.forEach { it.second.actionPerformed(AnActionEvent(project)) }
        }
        "settings" -> SwingUtilities.invokeAndWait {
            for (element in registered("projectConfigurable")) {
                val provider = create(element, "provider") as ConfigurableProvider
                if (!provider.canCreateConfigurable()) continue
                val configurable = provider.createConfigurable() ?: continue
                val panel = configurable.createComponent() as NewColorAndFontPanel
                val list = (panel.optionsPanel as OptionsPanelImpl).list
                fun printColors() = (0 until list.model.size).map(list.model::getElementAt).forEachIndexed { index, it ->
                    val color = it.scheme.getColor(it.descriptor.key)
                    println("  $index ${it.descriptor.displayName}: ${color?.let { "#%06X".format(color.rgb and 0xFFFFFF) }}")
                }
                println("page: ${configurable.displayName}")
                printColors()
                if (args.size > 2) {
                    list.selectedIndex = args[1].toInt()
                    find(panel, JColorChooser::class.java)!!.color = Color.decode(args[2])
                    configurable.apply()
                    println("applied:")
                    printColors()
                }
                show(configurable.displayName, panel)
            }
        }
        "coverage" -> {
            backend.loadTree(Path.of(args[1]))
            val loaded = Semaphore(0)
            lateinit var tree: JTree
            SwingUtilities.invokeAndWait {
                val element = registered("toolWindow").first()
                val factory = create(element, "factoryClass") as ToolWindowFactory
                val window = ToolWindowManager.getInstance(project).registerToolWindow(element.getAttribute("id"), factory)
                val component = window.contentManager.selectedContent!!.component
                tree = find(component, JTree::class.java)!!
                tree.model.addTreeModelListener(TreeModelAdapter { loaded.release() })
                show(window.id, component)
            }
            fun printTree() {
                check(loaded.tryAcquire(30, TimeUnit.SECONDS)) { "The coverage tree did not load" }
                SwingUtilities.invokeAndWait {
                    var row = 0
                    while (row < tree.rowCount) tree.expandRow(row++)
                    for (path in (0 until tree.rowCount).map(tree::getPathForRow)) println("  ".repeat(path.pathCount - 2) + path.lastPathComponent)
                }
            }
            printTree()
            if (args.size > 2) {
                backend.loadTree(Path.of(args[2]))
                println("reloaded:")
                printTree()
            }
        }
        "popup" -> backend.publishPopup(Path.of(args[1]))
        else -> println("usage: actions [ACTION_ID] | settings [DESCRIPTOR_INDEX #RRGGBB] | coverage FILE [FILE2] | popup FILE")
    }
}

private fun <T> find(root: Component, type: Class<T>): T? =
    if (type.isInstance(root)) type.cast(root) else (root as? Container)?.components?.firstNotNullOfOrNull { find(it, type) }

private fun show(title: String, component: JComponent) {
    if (GraphicsEnvironment.isHeadless()) return
    JFrame(title).apply {
        contentPane.add(component)
        pack()
        isVisible = true
    }
}
