package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Result payload of an operation; every field is optional.
 */
@Serializable
data class OperationResult(
    val turnId: String? = null,
    val messageId: String? = null,
    val conversationId: String? = null,
    val scheduleId: String? = null,
    val runId: String? = null,
    val disposition: String? = null,
    val discardedCount: Long? = null,
)
