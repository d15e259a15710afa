package data.remote

/**
 * Pairs a purchased file id with the name it was saved under.
 */
data class CheckoutSavedFile(
    val fileId: Int,
    val fileName: String
)
