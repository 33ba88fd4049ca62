/*
 * Defines the tool-window variant that covers the selected test elements with dotCover, so its
 * update is gated by the base class's flag and service availability check.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverContextTwAction : RiderDotCoverUnitTestTwActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.SelectedElements)

  companion object {
    // Initialized with the class before any constructor uses it, and decoded with a key array
    // distinct from the other actions.
    private val backendId: String = decodeString("", intArrayOf(15, 34, 64, 50, 101, 83, 74))
  }

}
