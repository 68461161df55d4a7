/*
 * Runs the remoteDevHost command. It first calls CustomInstallPathHelper.checkPath, then works out
 * the project path and this process's id and launches a renewal closure that keeps
 * recent/<pid>.json in the RemoteDev cache up to date with the host's status. start suspends
 * inside coroutineScope until that launched job ends. renewRecentFile is the single write step,
 * which builds the status and overwrites the pid's file.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.nio.file.Files
import java.nio.file.Path

internal class UnattendedHostStarter : ModernApplicationStarter() {
    companion object {
        val logger = Logger.getInstance(UnattendedHostStarter::class.java)
        /**
         * The help command prints these options under this command's description, two spaces
         * before and between each pair.
         */
        val cliOptions = mapOf("<project path>" to "the project to serve (the current directory when left out)")
    }

    override fun getCommandName(): String = "remoteDevHost"

    override suspend fun start(args: List<String>) {
        CustomInstallPathHelper.checkPath()
        // args[0] is the command name, so the path is args[1]; with no path, "" resolves to the
        // absolute current directory, e.g. /home/u/work.
        val projectPath = Path.of(args.getOrElse(1) { "" }).toAbsolutePath().toString()
        val pid = ProcessHandle.current().pid()
        val projectLifetime = LifetimeDefinition()
        coroutineScope {
            // The supplier is called anew on every renewal, so each write reflects the status at
            // that moment.
            launch(block = UnattendedHostStarterStartRecentFileUpdateClosure(projectLifetime, this@UnattendedHostStarter, pid) {
                UnattendedHostStatus(pid, PathManager.getHomePath(true), projectPath)
            })
        }
    }

    /** Writes the host's status to recent/<pid>.json in the RemoteDev cache. */
    fun renewRecentFile(pid: Long, getStatus: () -> UnattendedHostStatus) {
        val recentDir = CustomInstallPathHelper.getRemoteDevCacheDir().resolve("recent")
        Files.createDirectories(recentDir)
        // The status is built only after the directory exists; if getStatus throws, this renewal
        // writes nothing and any earlier file stays.
        Files.writeString(recentDir.resolve("$pid.json"), getStatus().toJson())
    }
}
