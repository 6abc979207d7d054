/*
 * Immutable user message record; sequence, timestamp and delivery are all kept as non-null
 * strings.
 */
package one.agents.mobile

data class PendingUserMessage(
    val id: String,
    val conversationId: String,
    val afterMessageSeq: String,
    val text: String,
    val createdAt: String,
    val delivery: String
)
