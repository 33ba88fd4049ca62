/*
 * Base for coverage unit-test actions that hides and disables them while the coverage feature is
 * off, and otherwise leaves the update to the unit-test base.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.base.RiderUnitTestAnActionBase

abstract class RiderDotCoverUnitTestAnActionBase(backendId: String) : RiderUnitTestAnActionBase(backendId) {
  override fun update(e: AnActionEvent) {
    if (!RiderDotCoverService.isAvailable()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    super.update(e)
  }
}
