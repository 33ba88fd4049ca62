package com.jetbrains.dotCover

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.registry.Registry

@Service
class RiderDotCoverService {
    companion object {
        // Whether the coverage feature is on: the registry key, on unless a run turns it off.
        fun isAvailable(): Boolean = Registry.`is`("dotCover.enabled", true)
    }
}
