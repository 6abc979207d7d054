/*
 * Serializable page of Project items with a nullable next cursor and a snapshot revision string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPage(
    val items: List<Project>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
