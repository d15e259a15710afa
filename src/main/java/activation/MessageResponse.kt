/*
 * Serializable holder for one text value, encoded under the key "message".
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: String
)
