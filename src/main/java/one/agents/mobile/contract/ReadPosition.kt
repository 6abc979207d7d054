/*
 * Serializable pairing of a conversation id with its last-read message sequence, held as a string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ReadPosition(
    val conversationId: String,
    val lastReadMessageSeq: String,
)
