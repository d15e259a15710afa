/*
 * Pairs the decoded checkout response with the local names of the files written.
 */
package data.remote

data class CheckoutDownloadResult(
    val checkoutResponse: CheckoutResponse,
    val savedFiles: List<CheckoutSavedFile>
)
