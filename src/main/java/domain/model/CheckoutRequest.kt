/*
 * Requests checkout of the listed file ids on behalf of one user.
 */
package domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes to the user_id and file_ids JSON keys.
 */
@Serializable
data class CheckoutRequest(
    @SerialName("user_id") val userId: Int,
    @SerialName("file_ids") val fileIds: List<Int>
)
