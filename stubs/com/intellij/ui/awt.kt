// Stand-in for the host's screen point.
package com.intellij.ui.awt

import java.awt.Point

class RelativePoint(val point: Point)
