/*
 * Sealed outcome: Success carries message, token and license flag; Error carries only a message.
 */
package activation

sealed class AuthResult {
    data class Success(val message: String, val token: String, val requiresLicense: Boolean) :
        AuthResult()

    data class Error(val message: String) : AuthResult()
}
