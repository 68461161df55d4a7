/*
 * Drives the renewal coroutine on kotlinx-coroutines-test virtual time, so its 5-minute waits pass
 * at once. Each test redirects user.home to a temporary directory and reads recent/42.json from
 * the cache there, with pid 42 naming the file. The first test checks for one write at once,
 * another after 5 minutes and none once the lifetime is terminated, after which the job completes.
 * The second checks that an exception from the status supplier is logged to standard error and
 * that the next renewal still writes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalCoroutinesApi::class)
class UnattendedHostStarterStartRecentFileUpdateClosureTest {
    @TempDir
    lateinit var home: Path
    private val userHome = System.getProperty("user.home")
    /**
     * JUnit builds a new instance per test, so terminating this lifetime in one test leaves the
     * other test's lifetime alive.
     */
    private val lifetime = LifetimeDefinition()

    @BeforeEach
    fun useScratchHome() {
        System.setProperty("user.home", home.toString())
    }

    @AfterEach
    fun restoreHome() {
        System.setProperty("user.home", userHome)
    }

    private fun closure(getStatus: () -> UnattendedHostStatus) =
        UnattendedHostStarterStartRecentFileUpdateClosure(lifetime, UnattendedHostStarter(), 42, getStatus)

    private fun recentFile() = Files.readString(home.resolve(".cache/JetBrains/RemoteDev/recent/42.json"))

    @Test
    fun `renews the recent file every 5 minutes until the project lifetime ends`() = runTest {
        var renewals = 0
        // The supplier counts its calls into the project path, so the file shows which renewal
        // wrote it.
        val job = launch(block = closure { UnattendedHostStatus(42, "/ide", "/project${++renewals}") })
        // runCurrent runs the first write without moving virtual time.
        runCurrent()
        assertEquals("""{"appPid":42,"idePath":"/ide","projectPath":"/project1"}""", recentFile())
        advanceTimeBy(5 * 60_000)
        runCurrent()
        assertEquals(UnattendedHostStatus(42, "/ide", "/project2").toJson(), recentFile())
        // After termination, one more 5-minute step lets the loop see the ended lifetime and
        // return without writing.
        lifetime.terminate()
        advanceTimeBy(5 * 60_000)
        runCurrent()
        assertTrue(job.isCompleted)
        // Two calls mean the renewal after termination never asked for a status.
        assertEquals(2, renewals)
    }

    @Test
    fun `a renewal that throws is logged and the next one still writes 5 minutes later`() = runTest {
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err, true))
        var calls = 0
        try {
            launch(block = closure {
                // The first call throws through check, and the second returns a status.
                check(++calls > 1) { "status not ready" }
                UnattendedHostStatus(42, "/ide", "/project")
            })
            runCurrent()
            assertEquals(1, calls)
            advanceTimeBy(5 * 60_000)
            runCurrent()
            lifetime.terminate()
            // advanceUntilIdle lets the loop notice the ended lifetime and finish before the
            // assertions.
            advanceUntilIdle()
        } finally {
            System.setErr(stderr)
        }
        assertTrue("ERROR - UnattendedHostStarter - status not ready" in err.toString(), err.toString())
        // The file holds the status written by the second call, 5 minutes in.
        assertEquals(UnattendedHostStatus(42, "/ide", "/project").toJson(), recentFile())
    }
}
