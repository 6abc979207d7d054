/*
 * Holds a serializable bootstrap payload of protocol version, owner space, revisions, server time,
 * capabilities, limits and snapshot cursor.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * The last two fields default to null, so kotlinx.serialization decodes input that omits them.
 */
@Serializable
public data class Bootstrap public constructor(
    public val protocolVersion: String,
    public val ownerSpace: OwnerSpace,
    public val grantRevision: String,
    public val serverTime: String,
    public val dataEpoch: String,
    public val capabilities: List<String>,
    public val limits: Limits,
    public val snapshotCursor: String,
    public val snapshotRevision: String? = null,
    public val protocolFeatures: List<String>? = null,
)
