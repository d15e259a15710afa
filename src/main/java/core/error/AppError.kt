/*
 * Pairs an error code with a user-facing message, optional technical detail and an HTTP status.
 */
package core.error

data class AppError(
    val code: AppErrorCode,
    val userMessage: String,
    val technicalMessage: String? = null,
    val httpStatusCode: Int? = null,
)
