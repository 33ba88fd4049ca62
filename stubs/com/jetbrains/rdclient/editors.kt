// Stand-in for the host's text control lookup (the host stand-in opens no editors).
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rider.model.TextControlId

fun TextControlId.toEditor(): Editor? = null
