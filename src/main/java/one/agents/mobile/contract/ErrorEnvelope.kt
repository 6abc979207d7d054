/*
 * Wraps one MobileError under the error key, which decoding requires because it has no default.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(
  val error: MobileError,
)
