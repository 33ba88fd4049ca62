// Stand-in for the host's way from a project to its solution model.
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.Solution

val Project.solution: Solution get() = service()
