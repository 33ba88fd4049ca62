/*
 * Runs the launcher's popup command on a file holding an entity name, one test line of
 * pipe-separated session, element, presentation, status and message, and a point. With the feature
 * on, it expects the refused-licence dialog. With the feature off, it expects no output.
 */
package com.jetbrains.dotCover

import host.runHost
import host.withFeatureOff
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PopupJobTest {
    private fun popupFile(dir: Path) =
        Files.writeString(dir.resolve("popup.txt"), "Parser.Parse()\ns1|e1|ParserTests.Fails|Failed|Expected 1\npoint 100 200\n")

    @Test
    fun `a published popup ends at the licence message box and opens no popup`(@TempDir dir: Path) {
        val dialog = "[error dialog] ${DotCoverBundle.message("license.title")}: ${DotCoverBundle.message("license.refused")}"
        assertEquals(dialog, runHost("popup", "${popupFile(dir)}"))
    }

    @Test
    fun `nothing is shown while the feature is unavailable`(@TempDir dir: Path) {
        assertEquals("", withFeatureOff { runHost("popup", "${popupFile(dir)}") })
    }
}
