package domain.model

/**
 * Result object from checking out and downloading files.
 *
 * @property checkoutResponse The response from the checkout
 * @property savedFiles List of files that were saved
 */
data class CheckoutDownloadResult(
    val checkoutResponse: CheckoutResponse,
    val savedFiles: List<CheckoutSavedFile>
)
