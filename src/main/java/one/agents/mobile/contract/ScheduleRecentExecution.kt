/*
 * Serializable wrapper carrying one ScheduleExecution, whose execution field may be null.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRecentExecution(
    val execution: ScheduleExecution?,
)
