package core.network

import core.error.AppErrorCode

/**
 * One logged failure; technicalMessage and httpStatusCode stay null when the error has none.
 */
data class NetworkActionLogEntry(
    val timestampEpochMillis: Long,
    val code: AppErrorCode,
    val userMessage: String,
    val technicalMessage: String? = null,
    val httpStatusCode: Int? = null
)
