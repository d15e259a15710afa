package data.remote

private const val DEFAULT_CHECKOUT_PATH = "/api/v1/cart/checkout"

interface CheckoutDownloadRepository {
    /**
     * Checks out the given files for the user, then saves them; callers may override the checkout
     * path per request.
     */
    suspend fun executeCheckoutAndDownload(
        baseUrl: String,
        userId: Int,
        fileIds: List<Int>,
        checkoutPathTemplate: String = DEFAULT_CHECKOUT_PATH
    ): CheckoutDownloadResult
}
