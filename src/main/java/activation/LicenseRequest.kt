/*
 * Serializable request holding a license key, fingerprint and MAC address under snake_case field
 * names.
 */
package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseRequest(
    @SerialName("license_key")
    val license_key: String,
    @SerialName("finger_print")
    val finger_print: String,
    @SerialName("mac_address")
    val mac_address: String
)
