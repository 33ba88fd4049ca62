// Stand-in for the rd library's Swing bindings.
package com.jetbrains.rd.swing

import com.jetbrains.rd.util.reactive.Property
import javax.swing.JList

fun <T> JList<T>.selectedItems(): Property<List<T>> =
    Property(selectedValuesList).also { items -> addListSelectionListener { items.value = selectedValuesList } }
