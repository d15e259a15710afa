/*
 * Serializable holder for an unread count that defaults to zero when absent.
 */
package data.remote

import kotlinx.serialization.Serializable

@Serializable
private data class UnreadCountEnvelope(
    val unreadCount: Int = 0,
)
