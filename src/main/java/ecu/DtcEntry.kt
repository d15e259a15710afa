package ecu

/**
 * Single DTC entry with metadata for offset/address resolution.
 */
data class DtcEntry(
    val index: Int,
    val code: String,
    val dtc2Code: String? = null,
    val dtc3Code: String? = null,
    val dtc4Code: String? = null,
    val hexValue: Int,
    val pathValue: Int,
    /** PATH offset in BIN file */
    val pathOffset: Int,
    /** Address patched instead of pathOffset when present */
    val pathAddress: Int? = null,
    /** Mask value / text if available */
    val maskValue: String? = null,
    val dtcAddress: Int? = null,
    val maskAddress: Int? = null
)
