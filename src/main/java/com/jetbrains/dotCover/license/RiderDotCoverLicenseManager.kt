package com.jetbrains.dotCover.license

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.ui.LicensingFacade

@Service
class RiderDotCoverLicenseManager {
    // Null while the host's licensing has no answer, else whether it confirms a licence.
    fun isLicenseValid(): Boolean? {
        val facade = LicensingFacade.getInstance() ?: return null
        return facade.getConfirmationStamp(PRODUCT_CODE) != null
    }

    companion object {
        private const val PRODUCT_CODE = "com.jetbrains.dotCover"

        fun getInstance(): RiderDotCoverLicenseManager = service()
    }
}
