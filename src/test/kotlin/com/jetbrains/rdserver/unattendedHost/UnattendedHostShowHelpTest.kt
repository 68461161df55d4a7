/*
 * Checks the help command. For a known command name it prints that command's description and
 * options to standard output and returns exit code 0 with an empty message. For a missing, extra
 * or unknown name it returns exit code 1 with the bundle's message.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import kotlinx.coroutines.test.runTest
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class UnattendedHostShowHelpTest {
    private val showHelp = UnattendedHostShowHelp()

    @Test
    fun `prints the description and options of a command`() = runTest {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output goes to a buffer and is restored in finally, so a failing call cannot
        // leave System.out redirected.
        System.setOut(PrintStream(out, true))
        val result = try {
            // The first argument is the help command's own name, and the second is the command to
            // describe.
            showHelp.processExternalCommandLine(listOf("remoteDevShowHelp", "remoteDevHost"), null)
        } finally {
            System.setOut(stdout)
        }
        assertEquals(CliResult(0, ""), result)
        // Line separators are normalised to \n so the comparison also holds on Windows.
        assertEquals("Starts the IDE backend that serves your project\n" +
                "  <project path>  the project to serve (the current directory when left out)\n",
            out.toString().replace(System.lineSeparator(), "\n"))
    }

    @Test
    fun `answers a missing, a second or an unknown command with the bundle's message`() = runTest {
        // The message lists the three commands that help is available for.
        assertEquals(CliResult(1, "Name the command to show help for: remoteDevHost, cwmHostStatus or invalidateCaches"),
            showHelp.processExternalCommandLine(listOf("remoteDevShowHelp"), null))
        assertEquals(CliResult(1, "Too many arguments: name only the command to show help for"),
            showHelp.processExternalCommandLine(listOf("remoteDevShowHelp", "remoteDevHost", "cwmHostStatus"), null))
        assertEquals(CliResult(1, "Unknown command: remoteDevGuest"),
            showHelp.processExternalCommandLine(listOf("remoteDevShowHelp", "remoteDevGuest"), null))
    }
}
