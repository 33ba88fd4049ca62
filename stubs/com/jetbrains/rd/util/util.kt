// Stand-in for the rd library's logging and timing helpers.
package com.jetbrains.rd.util

class Logger(val category: String)

fun Logger.error(message: () -> Any?) = System.err.println("ERROR [$category] ${message()}")

inline fun measureTimeMillis(block: () -> Unit): Long {
    val start = System.currentTimeMillis()
    block()
    return System.currentTimeMillis() - start
}
