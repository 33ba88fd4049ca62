package com.jetbrains.dotCover

import java.text.MessageFormat
import java.util.ResourceBundle

object DotCoverBundle {
    private val bundle = ResourceBundle.getBundle("messages.DotCoverBundle")

    // A key that the bundle does not hold reads as itself.
    fun message(key: String, vararg params: Any): String =
        if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
