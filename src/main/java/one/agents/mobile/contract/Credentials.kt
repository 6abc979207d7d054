/*
 * Serializable device credentials: an access token and a refresh credential, each with an expiry
 * held as a string, plus a grant revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val deviceId: String,
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshCredential: String,
    val refreshExpiresAt: String,
    val grantRevision: String,
)
