/*
 * Serializable page of schedule executions with an optional next-page cursor and a snapshot
 * revision string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
public data class ScheduleExecutionPage(
    public val items: List<ScheduleExecution>,
    public val nextCursor: String?,
    public val snapshotRevision: String
)
