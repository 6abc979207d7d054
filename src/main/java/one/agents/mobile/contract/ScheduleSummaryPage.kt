/*
 * Serializable page of ScheduleSummary items with a nullable cursor and a snapshotRevision string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleSummaryPage(
    val items: List<ScheduleSummary>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
