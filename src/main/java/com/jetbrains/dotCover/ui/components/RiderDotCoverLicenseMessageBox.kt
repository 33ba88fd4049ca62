/*
 * Shows the licence error dialog under the licence title, with the unknown-state text or the
 * refused text chosen by the flag.
 */
package com.jetbrains.dotCover.ui.components

import com.intellij.openapi.ui.Messages
import com.jetbrains.dotCover.DotCoverBundle

object RiderDotCoverLicenseMessageBox {
    fun show(isLicenseStateUnknown: Boolean) {
        val key = if (isLicenseStateUnknown) "license.unknown" else "license.refused"
        Messages.showErrorDialog(DotCoverBundle.message(key), DotCoverBundle.message("license.title"))
    }
}
