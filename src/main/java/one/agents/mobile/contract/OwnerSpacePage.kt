/*
 * One serializable page of OwnerSpace items, with a nullable cursor and a revision string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class OwnerSpacePage(
    val items: List<OwnerSpace>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
