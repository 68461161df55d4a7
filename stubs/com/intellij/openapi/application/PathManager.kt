// Stand-in for the IntelliJ Platform: where the IDE is installed and where it keeps its caches.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
    fun getHomePath(insideIde: Boolean): String =
        System.getProperty("idea.home.path") ?: Path.of("").toAbsolutePath().toString()

    /**
     * Always under ~/.cache in this stub; the platform uses other cache folders on macOS and
     * Windows.
     */
    fun getDefaultSystemPathFor(selector: String): String =
        Path.of(System.getProperty("user.home"), ".cache", "JetBrains", selector).toString()
}
