/*
 * Serializable error record with code, message, retry flag, request id and optional details,
 * defaulting null.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
public data class MobileError(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val requestId: String,
    val details: ErrorDetails? = null,
)
