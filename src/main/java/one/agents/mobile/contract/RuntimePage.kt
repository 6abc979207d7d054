/*
 * Serializable page of Runtime items, with an optional cursor to the next page and a snapshot
 * revision string.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class RuntimePage(
    val items: List<Runtime>,
    val nextCursor: String?,
    val snapshotRevision: String,
)
