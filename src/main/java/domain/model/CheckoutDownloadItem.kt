/*
 * Carries one downloadable file: its id, its name and the URL to fetch it from.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with snake_case JSON keys via SerialName.
 */
@Serializable
data class CheckoutDownloadItem(
    @SerialName("file_id") val fileId: Int,
    @SerialName("file_name") val fileName: String,
    @SerialName("download_url") val downloadUrl: String
)
