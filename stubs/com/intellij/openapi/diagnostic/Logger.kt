// Stand-in for the IntelliJ Platform: the IDE's log, written to standard error.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

class Logger private constructor(private val category: String) {
    companion object {
        fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
    }

    fun info(message: String) = log("INFO", message, null)

    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level - $category - $message")
        t?.printStackTrace()
    }
}

/** Logs a failure and returns null; a cancellation is thrown on, so that the coroutine ends. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure {
    if (it is CancellationException) throw it
    logger.error(it.message, it)
}.getOrNull()
