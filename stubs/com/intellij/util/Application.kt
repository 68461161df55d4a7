// Stand-in for the IntelliJ Platform: the running IDE application.
package com.intellij.util

import kotlin.system.exitProcess

object Application {
    /**
     * This stub ignores all three flags and always exits with 0, unlike the platform.
     */
    fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean): Nothing = exitProcess(0)
}

fun getApplication(): Application = Application
