/*
 * Serializable payload whose only field is an error string.
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String)
