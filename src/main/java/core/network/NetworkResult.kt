package core.network

import core.error.AppError

/**
 * Outcome of a network call: the data, or the AppError that was logged for the failure.
 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()
    /**
     * Typed Nothing, so it fits any NetworkResult<T> without a cast.
     */
    data class Error(val error: AppError) : NetworkResult<Nothing>()
}
