package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * A space-scoped grant of scopes to a device.
 */
@Serializable
public data class DeviceGrant(
    public val deviceId: String,
    public val deviceLabel: String,
    public val ownerId: String,
    public val spaceId: String,
    public val scopes: List<String>,
    public val grantRevision: String,
    public val expiresAt: String,
    public val revoked: Boolean,
)
