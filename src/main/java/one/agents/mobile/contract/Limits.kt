/*
 * A serializable set of Long limits covering page size, text characters, request bytes, timeout,
 * event retention and snapshot TTL.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class Limits(
    val maxPageSize: Long,
    val maxTextCharacters: Long,
    val maxRequestBytes: Long,
    val maxTimeoutMs: Long,
    val eventRetentionDays: Long,
    val eventRetentionCount: Long,
    val snapshotTtlMs: Long,
)
