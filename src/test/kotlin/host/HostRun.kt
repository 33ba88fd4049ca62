package host

import java.io.ByteArrayOutputStream
import java.io.PrintStream

// Runs the launcher as its start command does and returns what it printed.
fun runHost(vararg args: String): String {
    val out = System.out
    val printed = ByteArrayOutputStream()
    System.setOut(PrintStream(printed, true))
    try {
        main(arrayOf(*args))
    } finally {
        System.setOut(out)
    }
    return printed.toString().trimEnd()
}

fun <T> withFeatureOff(block: () -> T): T {
    System.setProperty("dotCover.enabled", "false")
    try {
        return block()
    } finally {
        System.clearProperty("dotCover.enabled")
    }
}
