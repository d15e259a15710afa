/*
 * Two-case outcome type in which Success and Error each carry a message string.
 */
package activation

/**
 * Being sealed, an exhaustive when needs only these two branches.
 */
sealed class LicenseResult {
    data class Success(val message: String) : LicenseResult()
    data class Error(val message: String) : LicenseResult()
}
