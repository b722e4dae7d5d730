// Stand-in for the engine's log functions (not part of this project): each prints one line,
// prefixed with the simulated time.
package rs.core

import runtime.Platform

private fun line(level: String, message: String) =
    println(String.format(java.util.Locale.ROOT, "[%8.3f]%s %s", Platform.currentTimeMs() / 1000.0, level, message))

fun p(message: String) = line("", message)

fun log(message: String) = line("", message)

fun severe(message: String) = line(" SEVERE", message)

fun trace(message: String) = line(" TRACE", message)

fun logDebug(message: String) = line(" DEBUG", message)
