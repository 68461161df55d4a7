package com.jetbrains.rdserver.unattendedHost

/** Prints a command's description, then each of its options with its text. */
internal fun printHelp(description: String, options: Map<String, String>) {
    println(description)
    for ((option, text) in options) {
        // Options print in the map's insertion order, each indented two spaces.
        println("  $option  $text")
    }
}
