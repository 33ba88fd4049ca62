// Stand-in for the host's settings display priorities.
package com.intellij.psi.codeStyle

enum class DisplayPriority { LANGUAGE_SETTINGS }
