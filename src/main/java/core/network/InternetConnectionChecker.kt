/*
 * Keeps the old name InternetConnectionChecker compiling as an alias for ConnectionService.
 */
package core.network

@Deprecated("Use ConnectionService instead.", ReplaceWith("ConnectionService"))
typealias InternetConnectionChecker = ConnectionService
