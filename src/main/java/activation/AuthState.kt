/*
 * Sealed states Idle, Loading, Success and Error, where only Error carries data, a message.
 */
package activation

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()
    data object Success : AuthState()
    data class Error(val message: String) : AuthState()
}
