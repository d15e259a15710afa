/*
 * Serializable email and password pair, encoded under keys that match the property names.
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String
)
