// Stand-in for the rd framework's reactive base: its assertion logger.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.util.Logger

abstract class RdReactiveBase {
    companion object {
        val logAssert = Logger("RdReactiveBase")
    }
}
