/*
 * Serializable page of conversations with an optional next-page cursor and a snapshot revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ConversationPage(
    val items: List<Conversation>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
