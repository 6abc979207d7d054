/*
 * Bundles conversations, runs and schedules with cursor, revision and epoch strings into one
 * serializable value.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default settings decoding fails when any field is absent,
 * including nullable nextCursor.
 */
@Serializable
data class Snapshot(
    val conversations: List<Conversation>,
    val runs: List<Run>,
    val schedules: List<Schedule>,
    val snapshotCursor: String,
    val snapshotRevision: String,
    val dataEpoch: String,
    val nextCursor: String?,
)
