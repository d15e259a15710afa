/*
 * Converts failures from network calls into AppError values. safeFetch runs a suspend block and
 * either wraps its result in NetworkResult.Success or passes the throwable to fromThrowable, logs
 * the error through ActionLogRepository and returns NetworkResult.Error. fromThrowable sends Ktor
 * response exceptions to fromStatusCode, which picks a code and user message from the HTTP status.
 * It classifies IOExceptions and other throwables by keywords in their lowercased message.
 * Coroutine cancellation is rethrown at both entry points instead of becoming an error.
 */
package core.network

import core.error.AppError
import core.error.AppErrorCode
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException

object NetworkHandler {

    suspend fun <T> safeFetch(block: suspend () -> T): NetworkResult<T> {
        return try {
            NetworkResult.Success(block())
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; it is never logged or
            // wrapped as an Error.
            if (throwable is CancellationException) throw throwable
            val appError = fromThrowable(throwable)
            // Every non-cancellation failure that passes through safeFetch is logged here once,
            // before being returned.
            ActionLogRepository.log(appError)
            NetworkResult.Error(appError)
        }
    }

    /**
     * Maps a status to a code and a default message, then overlays the caller's values; for
     * example, 404 with no override yields NOT_FOUND, "Resource not found." and httpStatusCode
     * 404, while 418 yields UNKNOWN.
     */
    fun fromStatusCode(
        statusCode: Int,
        technicalMessage: String? = null,
        overrideMessage: String? = null
    ): AppError {
        val status = HttpStatusCode.fromValue(statusCode)
        val base = when (status) {
            HttpStatusCode.Unauthorized -> AppError(
                code = AppErrorCode.UNAUTHORIZED,
                userMessage = "Session expired. Please log in again."
            )
            HttpStatusCode.Forbidden -> AppError(
                code = AppErrorCode.FORBIDDEN,
                userMessage = "You don't have permission."
            )
            HttpStatusCode.NotFound -> AppError(
                code = AppErrorCode.NOT_FOUND,
                userMessage = "Resource not found."
            )
            HttpStatusCode.TooManyRequests -> AppError(
                code = AppErrorCode.RATE_LIMITED,
                userMessage = "Too many requests. Wait 30 seconds."
            )
            // Only these four 5xx statuses count as SERVER_ERROR; another such as 501 falls to the
            // else branch and becomes UNKNOWN.
            HttpStatusCode.InternalServerError,
            HttpStatusCode.BadGateway,
            HttpStatusCode.ServiceUnavailable,
            HttpStatusCode.GatewayTimeout -> AppError(
                code = AppErrorCode.SERVER_ERROR,
                userMessage = "Server error. Try again soon."
            )
            else -> AppError(
                code = AppErrorCode.UNKNOWN,
                userMessage = overrideMessage ?: "Something went wrong."
            )
        }
        // An overrideMessage replaces the user message in every branch, and the raw status code
        // and technical message are always attached, even for unrecognised statuses.
        return base.copy(
            userMessage = overrideMessage ?: base.userMessage,
            technicalMessage = technicalMessage,
            httpStatusCode = statusCode
        )
    }

    fun fromThrowable(throwable: Throwable): AppError {
        // Checked here too because fromThrowable is public and can be called outside safeFetch.
        if (throwable is CancellationException) throw throwable

        return when (throwable) {
            is HttpRequestTimeoutException -> AppError(
                code = AppErrorCode.NETWORK_TIMEOUT,
                userMessage = "Connection timed out. Retrying...",
                technicalMessage = throwable.message
            )
            is ResponseException -> fromStatusCode(
                statusCode = throwable.response.status.value,
                technicalMessage = throwable.message
            )
            is ClientRequestException -> fromStatusCode(
                statusCode = throwable.response.status.value,
                technicalMessage = throwable.message
            )
            is RedirectResponseException -> fromStatusCode(
                statusCode = throwable.response.status.value,
                technicalMessage = throwable.message
            )
            is ServerResponseException -> fromStatusCode(
                statusCode = throwable.response.status.value,
                technicalMessage = throwable.message
            )
            is IOException -> {
                // A null message becomes empty, matches no keyword and ends as NETWORK_ERROR
                // "Connection lost.".
                val technical = throwable.message.orEmpty()
                // Keywords are matched on this lowercased copy, while technicalMessage keeps the
                // original casing.
                val message = technical.lowercase()

                // Branch order decides overlaps: a message with both "permission denied" and
                // "timeout" becomes STORAGE_ERROR, and "Unresolved address" lowercases to
                // "unresolved address" and becomes NO_INTERNET.
                when {
                    isPermissionIssue(message) -> AppError(
                        code = AppErrorCode.STORAGE_ERROR,
                        userMessage = "Unable to save the file. Check folder permissions.",
                        technicalMessage = technical
                    )
                    message.containsTimeout() -> AppError(
                        code = AppErrorCode.NETWORK_TIMEOUT,
                        userMessage = "Connection timed out. Retrying...",
                        technicalMessage = technical
                    )
                    message.containsNetworkFailure() -> AppError(
                        code = AppErrorCode.NO_INTERNET,
                        userMessage = "No internet connection.",
                        technicalMessage = technical
                    )
                    else -> AppError(
                        code = AppErrorCode.NETWORK_ERROR,
                        userMessage = "Connection lost.",
                        technicalMessage = technical
                    )
                }
            }
            else -> {
                // Non-IO throwables are only split into timeout or UNKNOWN; technicalMessage below
                // uses the raw message, so it stays null when the throwable has none.
                val technical = throwable.message ?: ""
                val code = if (technical.lowercase().containsTimeout()) {
                    AppErrorCode.NETWORK_TIMEOUT
                } else {
                    AppErrorCode.UNKNOWN
                }
                AppError(
                    code = code,
                    userMessage = if (technical.lowercase().containsTimeout()) {
                        "Connection timed out. Retrying..."
                    } else {
                        "Something went wrong."
                    },
                    technicalMessage = throwable.message
                )
            }
        }
    }

    /**
     * Plain case-sensitive substring test, so callers pass lowercased text;
     * "SocketTimeoutException" lowercased contains "timeout" and matches.
     */
    private fun String.containsTimeout(): Boolean {
        return contains("timeout")
    }

    /**
     * Substring checks, so any word containing "dns" also counts as a network failure.
     */
    private fun String.containsNetworkFailure(): Boolean {
        return contains("unresolved") ||
            contains("dns") ||
            contains("no address")
    }

    /**
     * Expects an already lowercased message, since every phrase is lowercase and contains is
     * case-sensitive.
     */
    private fun isPermissionIssue(message: String): Boolean {
        return message.contains("access is denied") ||
            message.contains("access denied") ||
            message.contains("permission denied") ||
            message.contains("unable to save") ||
            message.contains("unable to create downloads directory") ||
            message.contains("security manager denied file access")
    }
}
