/*
 * Adapts the remote checkout-and-download call to the domain repository contract. Every argument
 * is passed through unchanged, and a successful remote result is converted into domain models by
 * private mapping extensions. An error is rewrapped with the same error value.
 */
package data.repository

import core.network.NetworkResult
import data.remote.CheckoutDownloadItem
import data.remote.CheckoutDownloadRepository
import data.remote.CheckoutSavedFile
import domain.model.CheckoutDownloadResult
import domain.model.CheckoutResponse
import domain.repository.CheckoutRepository

/**
 * When no remote is injected, a new CheckoutDownloadRepository is built.
 */
class CheckoutRepositoryImpl(
    private val remote: CheckoutDownloadRepository = CheckoutDownloadRepository(),
) : CheckoutRepository {

    /**
     * The when covers only Success and Error, and mapping runs only on Success.
     */
    override suspend fun checkoutAndDownload(
        userId: Int,
        fileIds: List<Int>,
        authToken: String?,
        saveDirectoryPath: String?,
        onProgress: ((Float) -> Unit)?,
    ): NetworkResult<CheckoutDownloadResult> =
        when (val result = remote.checkoutAndDownload(userId, fileIds, authToken, saveDirectoryPath, onProgress)) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.toDomain())
            is NetworkResult.Error -> NetworkResult.Error(result.error)
        }

    /**
     * The receiver is written fully qualified because the domain result and response classes with
     * the same names are the ones imported.
     */
    private fun data.remote.CheckoutDownloadResult.toDomain() = CheckoutDownloadResult(
        checkoutResponse = checkoutResponse.toDomain(),
        savedFiles = savedFiles.map { it.toDomain() },
    )

    private fun data.remote.CheckoutResponse.toDomain() = CheckoutResponse(
        status = status,
        totalDeducted = totalDeducted,
        downloads = downloads.map { it.toDomain() },
    )

    /**
     * Here the remote class is imported, so the domain target is qualified instead.
     */
    private fun CheckoutDownloadItem.toDomain() = domain.model.CheckoutDownloadItem(
        fileId = fileId,
        fileName = fileName,
        downloadUrl = downloadUrl,
    )

    private fun CheckoutSavedFile.toDomain() = domain.model.CheckoutSavedFile(
        fileId = fileId,
        fileName = fileName,
    )
}
