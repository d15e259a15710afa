/*
 * Serializable authentication payload; requiresLicense defaults to false when the field is absent.
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val message: String,
    val token: String,
    val requiresLicense: Boolean = false
)
