/*
 * Serializable pairing claim whose claimProof may be left out of decoded input, in which case it
 * defaults to null.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaim(
    val id: String,
    val state: String,
    val expiresAt: String,
    val verificationPhrase: String,
    val claimProof: String? = null,
)
