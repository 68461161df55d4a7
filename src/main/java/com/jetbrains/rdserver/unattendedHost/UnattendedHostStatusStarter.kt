/*
 * Supplies the help text for the status command's single argument, the project path.
 */
package com.jetbrains.rdserver.unattendedHost

internal class UnattendedHostStatusStarter {
    companion object {
        val cliOptions = mapOf("<project path>" to "the project whose backend status is printed")
    }
}
