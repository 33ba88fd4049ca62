/*
 * Defines the tool-window action that covers the whole solution with dotCover, so its update is
 * gated by the base class's flag and service checks.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverSolutionTwAction : RiderDotCoverUnitTestTwActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.Solution)

  companion object {
    // Decoded once when the class initializes, ahead of the constructor call that hands it to the
    // base class.
    private val backendId: String = decodeString("", intArrayOf(67, 47, 90, 70, 12, 74, 50))
  }

}
