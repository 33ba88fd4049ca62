/*
 * Checks the unit-test coverage actions through the launcher's actions command, which prints each
 * action's presentation and the backend runs it triggers. With the feature on, six printed lines
 * report visible and enabled, and each of three scopes is run twice on the backend. With the
 * feature off, six lines report hidden and nothing reaches the backend.
 */
package com.jetbrains.dotCover

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.actions.unitTesting.RiderUnitTestCoverSolutionTwAction
import com.jetbrains.dotCover.settings.RiderDotCoverConfigurableProviderBase
import host.runHost
import host.withFeatureOff
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionsJobTest {
    @Test
    fun `each registered action runs its scope on the backend`() {
        val lines = runHost("actions").lines()
        assertEquals(6, lines.count { it.endsWith(" visible=true enabled=true") })
        for (scope in listOf("SelectedElements", "CurrentNotEmptySession", "Solution")) {
            assertEquals(2, lines.count { it.startsWith("backend: run Execute DotCover $scope ") }, scope)
        }
    }

    @Test
    fun `both bases hide their actions while the feature is unavailable`() {
        val lines = withFeatureOff { runHost("actions") }.lines()
        assertEquals(6, lines.count { it.endsWith(" visible=false enabled=false") })
        assertFalse(lines.any { it.startsWith("backend:") })
    }

    @Test
    fun `the Tw base returns early, leaving the presentation alone, when enabledFlag is set`() {
        // enabledFlag is shared static state, so the finally block clears it again for the other
        // tests.
        RiderDotCoverConfigurableProviderBase.enabledFlag = true
        try {
            // The presentation starts disabled, so a still-disabled result shows that update left
            // it untouched.
            val e = AnActionEvent(null).apply { presentation.isEnabled = false }
            withFeatureOff { RiderUnitTestCoverSolutionTwAction().update(e) }
            assertTrue(e.presentation.isVisible)
            assertFalse(e.presentation.isEnabled)
        } finally {
            RiderDotCoverConfigurableProviderBase.enabledFlag = false
        }
    }
}
