/*
 * Holds one schedule as a serializable value, with its prompt, runtime, timing expression and time
 * zone, and live status such as next run and active runs.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Only the defaulted properties may be missing when decoding; if a required one is missing,
 * kotlinx.serialization fails.
 */
@Serializable
data class Schedule(
    val id: String,
    val name: String,
    val prompt: String,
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
