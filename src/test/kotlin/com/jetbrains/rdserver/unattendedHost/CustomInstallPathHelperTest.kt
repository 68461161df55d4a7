/*
 * Checks that CustomInstallPathHelper.checkPath links an IDE installed outside the dist folder
 * into the cache's userProvidedDist folder exactly once, and leaves an IDE inside the dist folder
 * unlinked. Each test points user.home at a fresh temporary directory, so the cache lands there,
 * and sets idea.home.path to the IDE under test. Afterwards the real home is restored and
 * idea.home.path cleared, so later tests see neither.
 */
package com.jetbrains.rdserver.unattendedHost

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class CustomInstallPathHelperTest {
    @TempDir
    lateinit var home: Path

    @TempDir
    lateinit var installs: Path
    /**
     * Read when the instance is built, before useScratchHome overrides it.
     */
    private val userHome = System.getProperty("user.home")

    @BeforeEach
    fun useScratchHome() {
        System.setProperty("user.home", home.toString())
    }

    @AfterEach
    fun restoreProperties() {
        System.setProperty("user.home", userHome)
        System.clearProperty("idea.home.path")
    }

    private fun installIde(ide: Path): Path {
        System.setProperty("idea.home.path", Files.createDirectories(ide).toString())
        return ide
    }

    private val userProvidedDist get() = CustomInstallPathHelper.getRemoteDevCacheDir().resolve("userProvidedDist")

    @Test
    fun `links an IDE in a custom folder once`() {
        val ide = installIde(installs.resolve("ide"))
        CustomInstallPathHelper.checkPath()
        // The link is named after the IDE path with every slash dropped; for example, /tmp/x/ide
        // becomes tmpxide.
        val link = userProvidedDist.resolve(ide.toString().replace("/", ""))
        assertEquals(listOf(link), userProvidedDist.listDirectoryEntries())
        assertEquals(ide, Files.readSymbolicLink(link))

        // A second call must neither add an entry nor fail on the link that already exists.
        CustomInstallPathHelper.checkPath()
        assertEquals(listOf(link), userProvidedDist.listDirectoryEntries())
        assertEquals(ide, Files.readSymbolicLink(link))
    }

    @Test
    fun `does not link an IDE inside the dist folder`() {
        installIde(CustomInstallPathHelper.getIdeDistDir().resolve("ide"))
        CustomInstallPathHelper.checkPath()
        // The folder must not even be created.
        assertFalse(Files.exists(userProvidedDist))
    }
}
