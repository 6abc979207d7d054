/*
 * Serializable description of one conversation message to insert or update.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Only fields with defaults may be omitted from input; id must appear, though null is allowed.
 */
@Serializable
data class MessageUpsert(
    val id: String?,
    val clientMessageId: String? = null,
    val conversationId: String,
    val messageSeq: String,
    val messageRevision: String,
    val turnId: String? = null,
    val runId: String? = null,
    val kind: String,
    val content: String,
    val runtimeId: String? = null,
    val visibleToUser: Boolean,
    val createdAt: String,
)
