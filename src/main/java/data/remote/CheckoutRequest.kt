/*
 * Request body for the checkout POST, serialized with the keys user_id and file_ids.
 */
package data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    @SerialName("user_id") val userId: Int,
    @SerialName("file_ids") val fileIds: List<Int>
)
