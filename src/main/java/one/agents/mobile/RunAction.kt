/*
 * Runs one user action, optionally ensuring credentials first, and turns any failure into view
 * state. Errors and the final busy reset are applied only while the captured version still equals
 * generation, so a replaced connection is never overwritten.
 */
package one.agents.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import one.agents.mobile.net.MobileApiException

internal suspend fun MobileViewModel.runAction(
    ensureCredentialsFirst: Boolean,
    version: Int,
    block: suspend () -> Unit,
) {
    try {
        if (ensureCredentialsFirst) ensureCredentials()
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (version == generation) {
            val code = errorCode(error)
            // These codes mean the stored credentials can no longer be used, so the connection is
            // dropped and not just reported.
            if (code in setOf(
                    "revoked",
                    "refresh_reused",
                    "credential_expired",
                )
            ) {
                clearConnection()
            }
            mutable.update {
                it.copy(
                    ownerDataRefreshing =
                        if (it.ownerCacheOnly) {
                            false
                        } else {
                            it.ownerDataRefreshing
                        },
                    error =
                        if (it.ownerCacheOnly && code == "owner_offline") {
                            null
                        } else {
                            code
                        },
                ).withFailure(
                    "global",
                    code,
                    (error as? MobileApiException)?.requestId,
                )
            }
        }
    } finally {
        // Runs on success, failure and cancellation alike, so busy is always reset for the current
        // connection.
        if (version == generation) {
            mutable.update {
                it.copy(
                    busy = false,
                )
            }
        }
    }
}
