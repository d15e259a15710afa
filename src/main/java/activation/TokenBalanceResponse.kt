/*
 * Serializable holder for one integer balance, read and written under the key "token_balance".
 */
package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenBalanceResponse(
    @SerialName("token_balance")
    val tokenBalance: Int = 0
)
