/*
 * Runs the launcher's settings command with 1 and a hex colour, then reads the global scheme. The
 * uncovered key must hold the chosen colour, while the covered key is checked against a fixed
 * colour. With the feature off, no output is expected.
 */
package com.jetbrains.dotCover

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.jetbrains.dotCover.settings.PERCENT_BAR_COVERED_KEY
import com.jetbrains.dotCover.settings.PERCENT_BAR_UNCOVERED_KEY
import host.runHost
import host.withFeatureOff
import java.awt.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsJobTest {
    @Test
    fun `the colour chosen in the panel reaches the scheme for its key only`() {
        runHost("settings", "1", "#123456")
        val scheme = EditorColorsManager.getInstance().globalScheme
        assertEquals(Color(0x123456), scheme.getColor(PERCENT_BAR_UNCOVERED_KEY))
        assertEquals(Color(0xab, 0xd9, 0x8d), scheme.getColor(PERCENT_BAR_COVERED_KEY))
    }

    @Test
    fun `no page is offered while the feature is unavailable`() {
        assertEquals("", withFeatureOff { runHost("settings") })
    }
}
