/*
 * Serializable email and password pair whose property names serve directly as the encoded field
 * names.
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
