// Stand-in for the host's Disposable.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
