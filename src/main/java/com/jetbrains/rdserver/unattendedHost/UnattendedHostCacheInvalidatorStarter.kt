/*
 * Supplies the help text for the cache-clearing command's single argument, the project path.
 */
package com.jetbrains.rdserver.unattendedHost

internal class UnattendedHostCacheInvalidatorStarter {
    companion object {
        val cliOptions = mapOf("<project path>" to "the project whose caches are cleared")
    }
}
