/*
 * Holds one conversation record decoded from serialized data; only the nullable fields default to
 * null, so input missing any other field fails to decode.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Sequence numbers and timestamps are plain strings, so any ordering or unread check is up to the
 * caller.
 */
@Serializable
data class Conversation(
    val id: String,
    val sourceKind: String,
    val title: String,
    val runtimeId: String,
    val projectId: String? = null,
    val pinned: Boolean,
    val archived: Boolean,
    val revision: String,
    val lastMessageSeq: String,
    val lastReadMessageSeq: String,
    val lastMessagePreview: String? = null,
    val activity: String,
    val lastRunStatus: String? = null,
    val activeRunIds: List<String>,
    val createdAt: String,
    val updatedAt: String,
    val allowedActions: List<String>,
    val restrictionReason: String? = null,
    val model: String? = null,
    val accessMode: String? = null,
)
