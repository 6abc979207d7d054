/*
 * Serializable optional error context; every field defaults to null, so decoding accepts any
 * subset of these keys.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetails(
  val resourceRef: ResourceRef? = null,
  val currentRevision: String? = null,
  val restrictionReason: String? = null,
  val field: String? = null,
  val retryAfterMs: Long? = null,
)
