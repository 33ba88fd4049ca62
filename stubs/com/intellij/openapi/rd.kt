// Stand-in for the host's bridge from disposables to rd lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = LifetimeDefinition().also { Disposer.register(this, Disposable(it::terminate)) }
