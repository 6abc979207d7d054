/*
 * Serializable record of one runtime: identity, display fields, health, capabilities and the
 * actions it allows.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing when decoding; any other missing field makes decoding
 * fail.
 */
@Serializable
data class Runtime(
    val id: String,
    val name: String,
    val category: String,
    val color: String? = null,
    val avatar: String? = null,
    val healthy: Boolean,
    val capabilities: List<String>,
    val allowedActions: List<String>,
    val restrictionReason: String? = null,
    val model: String? = null,
)
