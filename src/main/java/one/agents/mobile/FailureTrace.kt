/*
 * Remembers the last failure of each screen section, so the UI can show the request id the service
 * gave for it. withFailure records one in a MobileState, failureRequestId reads it back.
 */
package one.agents.mobile

/** The error code of a section's last failure and the service's request id, when it sent one. */
data class FailureTrace(
    val code: String,
    val requestId: String?,
)

/** Records a failure of the section, replacing the one recorded before. */
fun MobileState.withFailure(section: String, code: String, requestId: String?): MobileState =
    copy(failureTraces = failureTraces + (section to FailureTrace(code, requestId)))

@JvmName("withFailureOf")
fun withFailure(state: MobileState, section: String, code: String, requestId: String?): MobileState =
    state.withFailure(section, code, requestId)

/** The request id of the section's failure, but only while that failure still has this code. */
fun MobileState.failureRequestId(section: String, code: String): String? =
    failureTraces[section]?.takeIf { it.code == code }?.requestId

@JvmName("failureRequestIdOf")
fun failureRequestId(state: MobileState, section: String, code: String): String? =
    state.failureRequestId(section, code)
