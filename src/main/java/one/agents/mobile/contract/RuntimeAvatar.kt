/*
 * Serializable record that carries an avatar's bytes as base64, alongside its owning runtime id,
 * MIME type, byte size and SHA-256 digest.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeAvatar(
    val id: String,
    val runtimeId: String,
    val mime: String,
    val sizeBytes: Long,
    val sha256: String,
    val base64: String,
)
