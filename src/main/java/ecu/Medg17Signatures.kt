package ecu

/**
 * Signature set for MEDG17.9.8 files, in the positional order KiaHyundai passes it.
 */
data class Medg17Signatures(
    val tableCounts: List<Int>,
    val signatureWords: List<Int>,
    val searchWindow: Int
)
