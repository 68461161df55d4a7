// Stand-in for the IntelliJ Platform: the status that a running remote development host reports.
package com.intellij.remoteDev.hostStatus

import com.google.gson.Gson

data class UnattendedHostStatus(val appPid: Long, val idePath: String, val projectPath: String) {
    fun toJson(): String = Gson().toJson(this)
}
