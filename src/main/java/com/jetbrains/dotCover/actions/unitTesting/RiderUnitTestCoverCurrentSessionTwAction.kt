/*
 * Defines the tool-window action that covers the current non-empty session, with availability
 * decided by the flag and service check in RiderDotCoverUnitTestTwActionBase.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverCurrentSessionTwAction : RiderDotCoverUnitTestTwActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.CurrentNotEmptySession)

  companion object {
    // Decoded once when the class initializes, before the constructor passes it on, using this
    // class's own key array.
    private val backendId: String = decodeString("", intArrayOf(44, 81, 4, 118, 110, 100, 127))
  }

}
