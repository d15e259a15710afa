package core.network

import core.error.AppErrorCode

/**
 * One logged failure; detail and httpStatusCode stay null when the error has none.
 */
data class NetworkActionLogEntry(
    val timestampMillis: Long,
    val code: AppErrorCode,
    val message: String,
    val detail: String? = null,
    val httpStatusCode: Int? = null
)
