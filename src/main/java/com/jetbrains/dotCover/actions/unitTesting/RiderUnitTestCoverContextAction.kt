/*
 * Defines the context action that runs the selected test elements under the dotCover executor,
 * built on RiderDotCoverUnitTestAnActionBase.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTarget
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetExecutor
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetOperation
import com.jetbrains.rider.unitTesting.actions.targets.RiderUnitTestTargetScope

class RiderUnitTestCoverContextAction : RiderDotCoverUnitTestAnActionBase(backendId) {
  override fun getTarget() =
    RiderUnitTestTarget(
      RiderUnitTestTargetOperation.Execute,
      RiderUnitTestTargetExecutor.DotCover,
      RiderUnitTestTargetScope.SelectedElements)

  companion object {
    // Runs once when the class initializes, so the value exists before the constructor passes it
    // to the base class; it is decoded with this class's own key array.
    private val backendId: String = decodeString("", intArrayOf(14, 62, 74, 74, 37, 22, 118))
  }

}
