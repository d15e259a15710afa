/*
 * One downloadable file from the checkout response: its id, name and URL or backend path.
 */
package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutDownloadItem(
    @SerialName("file_id") val fileId: Int,
    @SerialName("file_name") val fileName: String,
    @SerialName("download_url") val downloadUrl: String
)
