// Stand-in for the host's unit-test split button action.
package com.jetbrains.rider.unitTesting.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction

abstract class RiderUnitTestSplitAction(val actionGroup: ActionGroup) : AnAction()
