/*
 * Error categories an AppError carries; ActionLogRepository tags plain messages as UNKNOWN.
 */
package core.error

enum class AppErrorCode {
    NETWORK_TIMEOUT,
    NO_INTERNET,
    NETWORK_ERROR,
    STORAGE_ERROR,
    UNAUTHORIZED,
    FORBIDDEN,
    NO_TOKENS,
    NO_SUBSCRIPTION,
    NOT_FOUND,
    RATE_LIMITED,
    SERVER_ERROR,
    UNKNOWN,
}
