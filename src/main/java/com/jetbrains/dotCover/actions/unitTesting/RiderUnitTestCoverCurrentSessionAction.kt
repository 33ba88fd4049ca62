/*
 * Defines the action that runs the current session under dotCover; the CurrentNotEmptySession
 * scope is selected through RiderDotCoverUnitTestAnActionBase.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverCurrentSessionAction : RiderDotCoverUnitTestAnActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.CurrentNotEmptySession)

  companion object {
    // Computed once at class initialization so the constructor can pass it to the base class; it
    // uses this action's own key array.
    private val backendId: String = decodeString("", intArrayOf(116, 70, 105, 47, 51, 93, 110))
  }

}
