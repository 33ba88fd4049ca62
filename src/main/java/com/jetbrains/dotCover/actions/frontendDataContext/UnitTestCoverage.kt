/*
 * Lets actions find the coverage panel through a data context: the panel answers this key with
 * itself, and the helper reads it back.
 */
package com.jetbrains.dotCover.actions.frontendDataContext

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.dotCover.ui.solutionCoverage.RiderDotCoverCoveragePanel

val UNIT_TEST_COVERAGE: DataKey<RiderDotCoverCoveragePanel> = DataKey.create("RiderDotCoverUnitTestCoverage")

fun DataContext.getUnitTestCoverage(): RiderDotCoverCoveragePanel? = getData(UNIT_TEST_COVERAGE)
