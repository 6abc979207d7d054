/*
 * Holds one conversation turn as a serializable record, with every field a string identifier,
 * state or timestamp.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Only runId has a default, so input may omit it and it decodes as null.
 */
@Serializable
data class Turn(
    val turnId: String,
    val conversationId: String,
    val clientMutationId: String,
    val runId: String? = null,
    val state: String,
    val revision: String,
    val requestedPolicyId: String,
    val createdAt: String,
)
