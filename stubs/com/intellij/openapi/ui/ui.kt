// Stand-in for the host's message dialogs: prints the dialog that the user would see.
package com.intellij.openapi.ui

object Messages {
    fun showErrorDialog(message: String, title: String) = println("[error dialog] $title: $message")
}
