/*
 * Serializable record carrying a device id, a grant revision, a list of scope strings and a
 * revoked flag.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class PermissionChange(
    val deviceId: String,
    val grantRevision: String,
    val scopes: List<String>,
    val revoked: Boolean,
)
