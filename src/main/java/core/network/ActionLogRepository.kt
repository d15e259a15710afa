/*
 * Keeps an in-memory, newest-first log of errors and messages, exposed as a read-only StateFlow.
 * log copies an AppError's fields, and logMessage wraps free text under the UNKNOWN code. Both
 * stamp the current time and go through append.
 */
package core.network

import core.error.AppError
import core.error.AppErrorCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

object ActionLogRepository {
    /**
     * At this cap, each new entry pushes out the oldest one.
     */
    private const val maxEntries = 250

    private val _entries = MutableStateFlow<List<NetworkActionLogEntry>>(emptyList())
    val entries: StateFlow<List<NetworkActionLogEntry>> = _entries.asStateFlow()

    fun log(error: AppError) {
        append(
            NetworkActionLogEntry(
                timestampEpochMillis = Clock.System.now().toEpochMilliseconds(),
                code = error.code,
                userMessage = error.userMessage,
                technicalMessage = error.technicalMessage,
                httpStatusCode = error.httpStatusCode,
            )
        )
    }

    fun logMessage(message: String, detail: String? = null, httpStatusCode: Int? = null) {
        append(
            NetworkActionLogEntry(
                timestampEpochMillis = Clock.System.now().toEpochMilliseconds(),
                code = AppErrorCode.UNKNOWN,
                userMessage = message,
                technicalMessage = detail,
                httpStatusCode = httpStatusCode,
            )
        )
    }

    private fun append(entry: NetworkActionLogEntry) {
        // A fresh list is assigned, so collectors see the change. The new entry goes first, and
        // take trims the list back to the cap, so with 250 entries the 251st-newest is dropped.
        _entries.value = (listOf(entry) + _entries.value).take(maxEntries)
    }
}
