// Stand-in for the host's lifetimed service base.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
