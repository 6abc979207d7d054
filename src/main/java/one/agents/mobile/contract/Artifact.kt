/*
 * Holds an artifact's identity, run, name, type, size, checksum and allowed actions for
 * serialization.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Only expiresAt may be absent when decoding; it then becomes null.
 */
@Serializable
data class Artifact(
    val id: String, val runId: String, val name: String, val mime: String,
    val sizeBytes: Long, val sha256: String, val expiresAt: String? = null,
    val allowedActions: List<String>,
)
