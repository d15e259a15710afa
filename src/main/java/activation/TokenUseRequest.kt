/*
 * Serializable request pairing a token amount with its description.
 */
package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenUseRequest(
    @SerialName("token_amount")
    val token_amount: Int,
    val description: String
)
