// Stand-in for the host's project: a service container.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project : ComponentManager()
