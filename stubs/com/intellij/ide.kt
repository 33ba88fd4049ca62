// Stand-in for the host's data manager: a component's data context asks it and its parents that are data providers.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import org.jetbrains.concurrency.Promise
import java.awt.Component
import java.awt.KeyboardFocusManager

class DataManager {
    val dataContextFromFocusAsync: Promise<DataContext>
        get() = Promise(getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner))

    fun getDataContext(component: Component?) = DataContext { dataId ->
        generateSequence(component) { it.parent }.filterIsInstance<DataProvider>().firstNotNullOfOrNull { it.getData(dataId) }
    }

    companion object {
        private val instance = DataManager()

        fun getInstance() = instance
    }
}
