/*
 * Pairs a file id with its file name.
 */
package domain.model

data class CheckoutSavedFile(
    val fileId: Int,
    val fileName: String
)
