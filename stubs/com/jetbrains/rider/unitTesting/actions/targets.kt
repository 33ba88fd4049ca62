// Stand-in for the host's unit-test run targets.
package com.jetbrains.rider.unitTesting.actions.targets

class RiderUnitTestTarget(
    val operation: RiderUnitTestTargetOperation,
    val executor: RiderUnitTestTargetExecutor,
    val scope: RiderUnitTestTargetScope
)

enum class RiderUnitTestTargetOperation { Execute }

enum class RiderUnitTestTargetExecutor { DotCover }

enum class RiderUnitTestTargetScope { SelectedElements, CurrentNotEmptySession, Solution }
