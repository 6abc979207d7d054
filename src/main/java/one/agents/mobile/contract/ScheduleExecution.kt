/*
 * Serializable record of one schedule run, linking its trigger and timing to status and optional
 * outcome fields, with the scheduling events that led to it.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoding accepts input that leaves them out; the other
 * fields are required.
 */
@Serializable
data class ScheduleExecution(
    val id: String,
    val scheduleId: String,
    val trigger: String,
    val dueAt: String? = null,
    val triggeredAt: String,
    val status: String,
    val runtimeRunId: String? = null,
    val conversationId: String? = null,
    val completedAt: String? = null,
    val summary: String? = null,
    val restrictionReason: String? = null,
    val events: List<ScheduleExecutionEvent> = emptyList(),
)

/** One scheduling event of an execution: when it was due, what became of it, and why. */
@Serializable
data class ScheduleExecutionEvent(
    val scheduledAt: String,
    val disposition: String,
    val message: String? = null,
    val error: String? = null,
)
