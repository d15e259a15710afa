/*
 * Declares one suspending contract that takes a user and file ids and returns a
 * CheckoutDownloadResult wrapped in NetworkResult.
 */
package domain.repository

import core.network.NetworkResult
import domain.model.CheckoutDownloadResult

interface CheckoutRepository {
    /**
     * Token, save directory and Float progress callback default to null, so callers may omit them.
     */
    suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String? = null,
        saveDirectoryPath: String? = null,
        onProgress: ((Float) -> Unit)? = null
    ): NetworkResult<CheckoutDownloadResult>
}
