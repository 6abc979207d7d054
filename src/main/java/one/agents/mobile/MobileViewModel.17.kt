/*
 * Refreshes the signed-in owner's data sections into one observable state flow and caches the
 * runtime and project directories as saved presentations. Each section is read only when the
 * capability set allows it. Every state write is gated on ownerMatches, so results from a binding
 * or data epoch that has since been replaced are dropped. Section failures are recorded per
 * section, while unexpected errors become a global failure and, for authentication errors, also
 * clear the connection.
 */
package one.agents.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import one.agents.mobile.contract.Bootstrap
import one.agents.mobile.contract.OperationReceiptPage
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.Runtime
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Decoding ignores unknown fields, and null properties are left out of the encoded saved
     * presentations.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private lateinit var client: MobileControlClient
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable
    /**
     * Monotonic time of the last receipt refresh, from elapsedRealtime, so wall-clock changes do
     * not affect it; it starts at zero.
     */
    private var lastReceiptRefreshAt = 0L

    private suspend fun refreshOwnerData(
        api: MobileControlClient,
        owner: OwnerBinding,
        boot: Bootstrap,
        capabilities: Set<String>,
        conversationQuery: String?,
        conversationSelection: MobileListSelection?,
        scheduleQuery: String?,
        scheduleSelection: MobileListSelection?
    ) {
        try {
            // Conversation and schedule lists share one loader; the Boolean selects schedules when
            // true.
            if ("conversation:read" in capabilities) {
                refreshOwnerList(false, conversationQuery, conversationSelection, api, owner, boot.dataEpoch)
            }
            if ("schedule:read" in capabilities) {
                refreshOwnerList(true, scheduleQuery, scheduleSelection, api, owner, boot.dataEpoch)
            }
            // The failure callback and the result are both discarded if the owner or data epoch
            // changed during the read, and a null result from readSection stores nothing.
            readSection({ code, requestId -> if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.withFailure("runtimes", code, requestId) } }) { readRuntimes(api, owner) }?.takeIf { ownerMatches(owner, boot.dataEpoch) }?.let {
                mutable.update { s -> s.copy(runtimes = it) }
                val array = JsonArray(it.map { item -> json.encodeToJsonElement(Runtime.serializer(), item) })
                savePresentation("runtime-directory", array)
            }
            readSection({ code, requestId -> if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.withFailure("projects", code, requestId) } }) { readProjects(api, owner) }?.takeIf { ownerMatches(owner, boot.dataEpoch) }?.let {
                mutable.update { s -> s.copy(projects = it, projectsError = null) }
                val array = JsonArray(it.map { item -> json.encodeToJsonElement(Project.serializer(), item) })
                savePresentation("project-directory", array)
            }
            // Execution policies are fetched only when at least one create, advance, manage or
            // trigger capability is present.
            if ((capabilities intersect setOf("conversation:create", "conversation:advance", "schedule:manage", "schedule:trigger")).isNotEmpty()) {
                readSection({ code, requestId -> if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.withFailure("policies", code, requestId) } }) { readPolicies(api, owner) }?.takeIf { ownerMatches(owner, boot.dataEpoch) }?.let { mutable.update { s -> s.copy(executionPolicies = it) } }
            }
            // Receipts and live events are only loaded while this binding is still the current one.
            if (ownerMatches(owner, boot.dataEpoch)) {
                // The time is stamped before the request and again on success, so an attempt
                // counts even when the read fails.
                lastReceiptRefreshAt = SystemClock.elapsedRealtime()
                readSection({ code, requestId -> mutable.update { it.copy(failure = code).withFailure("global", code, requestId) } }) {
                    json.decodeFromJsonElement(OperationReceiptPage.serializer(), call { api.read(owner, listOf("operations")) }).items
                }?.takeIf { ownerMatches(owner, boot.dataEpoch) }?.let {
                    mutable.update { s -> s.copy(operations = it, operationsError = null, failureTraces = s.failureTraces - "operations") }
                    lastReceiptRefreshAt = SystemClock.elapsedRealtime()
                }
                startEventObservation()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val current = ownerMatches(owner, boot.dataEpoch)
            if (authenticationFailure(error) && current) clearConnection()
            if (current) mutable.update { it.copy(failure = errorCode(error)).withFailure("global", errorCode(error), (error as? MobileApiException)?.requestId) }
        } finally { if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.copy(loading = false) } }
    }

}
