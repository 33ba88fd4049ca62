// Stand-in for the host's tree models: BaseTreeModel over getRoot/getChildren, and AsyncTreeModel, which loads
// such a model on the model's invoker and hands each loaded snapshot to the event thread.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.InvokerSupplier
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

// Hands every tree model event to one function.
class TreeModelAdapter(private val changed: (TreeModelEvent) -> Unit) : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) = changed(e)
    override fun treeNodesInserted(e: TreeModelEvent) = changed(e)
    override fun treeNodesRemoved(e: TreeModelEvent) = changed(e)
    override fun treeStructureChanged(e: TreeModelEvent) = changed(e)
}

abstract class TreeModelBase : TreeModel, Disposable {
    protected val listeners = CopyOnWriteArrayList<TreeModelListener>()

    override fun addTreeModelListener(listener: TreeModelListener) {
        listeners.add(listener)
    }

    override fun removeTreeModelListener(listener: TreeModelListener) {
        listeners.remove(listener)
    }

    override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}

    override fun isLeaf(node: Any?) = getChildCount(node) == 0

    override fun dispose() = listeners.clear()
}

abstract class BaseTreeModel<T> : TreeModelBase() {
    abstract fun getChildren(parent: Any?): List<T>

    override fun getChild(parent: Any?, index: Int): Any? = getChildren(parent)[index]

    override fun getChildCount(parent: Any?) = getChildren(parent).size

    override fun getIndexOfChild(parent: Any?, child: Any?) = getChildren(parent).indexOf(child)

    fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) {
        val event = TreeModelEvent(this, path, indices, children)
        listeners.forEach { it.treeStructureChanged(event) }
    }
}

class AsyncTreeModel(private val model: TreeModel, parent: Disposable) : TreeModelBase() {
    private var root: Any? = null
    private var children = emptyMap<Any, List<Any>>()

    init {
        Disposer.register(parent, this)
        // Any event from the wrapped model reloads the whole tree at once, while the platform's
        // AsyncTreeModel loads each node's children only when they are requested.
        model.addTreeModelListener(TreeModelAdapter { reload() })
        reload()
    }

    private fun reload() = (model as InvokerSupplier).getInvoker().invoke {
        val loaded = HashMap<Any, List<Any>>()
        fun load(node: Any) {
            val nodes = (0 until model.getChildCount(node)).map { model.getChild(node, it) }
            loaded[node] = nodes
            nodes.forEach(::load)
        }
        val loadedRoot = model.root
        load(loadedRoot)
        SwingUtilities.invokeLater {
            root = loadedRoot
            children = loaded
            val event = TreeModelEvent(this, arrayOf(loadedRoot))
            listeners.forEach { it.treeStructureChanged(event) }
        }
    }

    override fun getRoot() = root

    override fun getChild(parent: Any?, index: Int) = children.getValue(parent!!)[index]

    override fun getChildCount(parent: Any?) = children[parent]?.size ?: 0

    override fun getIndexOfChild(parent: Any?, child: Any?) = children[parent]?.indexOf(child) ?: -1
}
