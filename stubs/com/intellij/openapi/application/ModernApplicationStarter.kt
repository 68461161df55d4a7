// Stand-in for the IntelliJ Platform: an application starter, found by its command name and started by the IDE.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

abstract class ModernApplicationStarter {
    abstract fun getCommandName(): String

    open fun isHeadless(): Boolean = false

    open fun canProcessExternalCommandLine(): Boolean = false

    open suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
        throw UnsupportedOperationException(getCommandName())

    abstract suspend fun start(args: List<String>)
}
