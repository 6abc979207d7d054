/*
 * Serializable message page carrying a more-before flag and snapshot cursor and revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class MessagePage(
    val items: List<Message>,
    val hasMoreBefore: Boolean,
    val snapshotCursor: String,
    val snapshotRevision: String,
)
