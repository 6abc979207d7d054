/*
 * Holds one schedule's definition, current state, next run, latest execution, active runs and
 * allowed actions as a value that kotlinx.serialization can encode and decode.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Input may omit the nullable fields because they default to null, but every other field must be
 * present or decoding fails.
 */
@Serializable
data class ScheduleSummary(
    val id: String,
    val name: String,
    val runtimeId: String,
    val projectId: String? = null,
    val executionPolicyId: String? = null,
    val scheduleExpression: String,
    val schedulerTimeZone: String,
    val enabled: Boolean,
    val effectiveState: String,
    val concurrencyPolicy: String,
    val timeoutMs: Long,
    val nextRunAt: String? = null,
    val recentExecution: ScheduleRecentExecution? = null,
    val activeRunIds: List<String>,
    val pendingCount: Long,
    val revision: String,
    val allowedActions: List<String>,
    val restrictionReason: String? = null,
)
