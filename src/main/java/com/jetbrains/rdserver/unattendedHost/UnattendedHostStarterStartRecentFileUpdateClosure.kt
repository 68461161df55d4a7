/*
 * Renews a recent-file record for the given process id every five minutes until the project
 * lifetime ends, passing the status supplier on each time.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class UnattendedHostStarterStartRecentFileUpdateClosure(private val projectLifetime: Lifetime,
                                                                 private val starter: UnattendedHostStarter,
                                                                 private val pid: Long,
                                                                 private val getStatus: () -> UnattendedHostStatus)
  : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Liveness is checked only before each renewal, so the first renewal runs immediately.
    while (projectLifetime.isAlive) {
      // A failed renewal is logged and the loop keeps going.
      runCatching {
        starter.renewRecentFile(pid, getStatus)
      }.getOrLogException(UnattendedHostStarter.logger)

      // 5_000 * 60 is 300,000 milliseconds.
      delay(5_000 * 60) // 5 min
    }
  }

}
