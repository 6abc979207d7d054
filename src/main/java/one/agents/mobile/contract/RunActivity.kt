/*
 * Serializable record of one run activity event, with optional tool details.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Tool fields default to null, so decoded input may omit them.
 */
@Serializable
data class RunActivity(
    val eventId: String,
    val type: String,
    val summary: String,
    val createdAt: String,
    val toolName: String? = null,
    val toolKind: String? = null,
)
