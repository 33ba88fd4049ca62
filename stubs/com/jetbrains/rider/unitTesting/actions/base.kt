// Stand-in for the host's unit-test action bases: update enables the action, actionPerformed hands the run to the backend.
package com.jetbrains.rider.unitTesting.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import host.Backend

abstract class RiderUnitTestAnActionBase(private val backendId: String) : AnAction() {
    abstract fun getTarget(): RiderUnitTestTarget

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = true
    }

    override fun actionPerformed(e: AnActionEvent) = e.project!!.service<Backend>().runTests(backendId, getTarget())
}

abstract class RiderUnitTestTwActionBase(backendId: String, availableInSearchField: Boolean) : RiderUnitTestAnActionBase(backendId)
