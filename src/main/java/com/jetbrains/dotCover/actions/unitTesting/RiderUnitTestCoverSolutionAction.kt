/*
 * Defines the action that runs every test in the solution under the dotCover executor, through
 * RiderDotCoverUnitTestAnActionBase.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverSolutionAction : RiderDotCoverUnitTestAnActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.Solution)

  companion object {
    // Set once at class initialization so the value is ready when the constructor forwards it;
    // decoded with its own key array.
    private val backendId: String = decodeString("", intArrayOf(100, 70, 43, 98, 39, 29, 32))
  }

}
