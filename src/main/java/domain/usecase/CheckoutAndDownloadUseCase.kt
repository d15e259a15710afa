/*
 * Exposes checkout-and-download as one callable use case that forwards every argument unchanged to
 * the repository.
 */
package domain.usecase

import core.network.NetworkResult
import domain.model.CheckoutDownloadResult
import domain.repository.CheckoutRepository

class CheckoutAndDownloadUseCase(
    private val repository: CheckoutRepository
) {
    suspend operator fun invoke(
        userId: Int,
        fileIds: List<Int>,
        authToken: String? = null,
        saveDirectoryPath: String? = null,
        onProgress: ((Float) -> Unit)? = null
    ): NetworkResult<CheckoutDownloadResult> {
        // Empty fileIds or null optionals reach the repository as given, and its NetworkResult is
        // returned unmodified.
        return repository.checkoutAndDownload(userId, fileIds, authToken, saveDirectoryPath, onProgress)
    }
}
