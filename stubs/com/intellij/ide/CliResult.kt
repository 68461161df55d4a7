// Stand-in for the IntelliJ Platform: the result of a command given to a running IDE.
package com.intellij.ide

data class CliResult(val exitCode: Int, val message: String)
