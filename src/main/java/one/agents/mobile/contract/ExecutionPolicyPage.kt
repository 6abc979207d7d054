/*
 * A serializable page of ExecutionPolicy items, with a nullable next cursor and a snapshot
 * revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ExecutionPolicyPage(
    val items: List<ExecutionPolicy>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
