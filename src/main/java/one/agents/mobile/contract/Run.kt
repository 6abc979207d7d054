/*
 * Holds a serializable snapshot of one run in a conversation, with its status, outcome and the
 * actions still allowed on it.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults must be present, while the nullable fields with null
 * defaults may be left out of the input.
 */
@Serializable
public data class Run(
    val runId: String,

    val turnId: String? = null,
    val conversationId: String,
    val runtimeId: String,
    val status: String,

    val startedAt: String? = null,

    val completedAt: String? = null,
    val lastRunEventSeq: String,

    val error: MobileError? = null,

    val artifacts: List<Artifact>,

    val activity: List<RunActivity>? = null,

    val allowedActions: List<String>,
)
