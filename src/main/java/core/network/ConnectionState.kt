/*
 * Closed set of three connectivity states that callers can match exhaustively.
 */
package core.network

sealed class ConnectionState {
    data object Online : ConnectionState()
    data object Offline : ConnectionState()
    data object Checking : ConnectionState()
}
