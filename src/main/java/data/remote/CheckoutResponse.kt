package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of the checkout reply; a missing downloads field decodes as an empty list.
 */
@Serializable
data class CheckoutResponse(
    val status: String,
    @SerialName("total_deducted")
    val totalDeducted: Int,
    val downloads: List<CheckoutDownloadItem> = emptyList()
)
