// Stand-in for the host's HTML text helpers.
package com.jetbrains.rdclient.daemon.util

fun escapeString(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

fun wrapInHtml(text: String) = "<html>$text</html>"
