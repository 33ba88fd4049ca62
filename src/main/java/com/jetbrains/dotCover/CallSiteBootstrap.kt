package com.jetbrains.dotCover

import com.jetbrains.dotCover.settings.RiderDotCoverConfigurableProviderBase
import java.lang.invoke.CallSite
import java.lang.invoke.ConstantCallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

object CallSiteBootstrap {
    // Links a call site of the given type whose target drops its arguments and reads RiderDotCoverConfigurableProviderBase.enabledFlag.
    @JvmStatic
    fun bootstrap(lookup: MethodHandles.Lookup, name: String, type: MethodType): CallSite {
        val flag = lookup.findStaticGetter(RiderDotCoverConfigurableProviderBase::class.java, "enabledFlag", Boolean::class.java)
        return ConstantCallSite(MethodHandles.dropArguments(flag, 0, type.parameterList()))
    }
}
