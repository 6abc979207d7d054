/*
 * Holds the screen's state in a StateFlow, runs user actions one at a time and keeps credentials
 * fresh before each action runs. Each action captures the `generation` counter and compares it
 * after suspending, so results from a replaced connection are dropped. A mutex serializes
 * credential refreshes. The refresh's rotation id is kept until a refresh succeeds. Failures
 * become error codes in the state. Authentication failures are rethrown instead of being shown as
 * errors.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.Schedule
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) :
    AndroidViewModel(application) {
    private val preferences = DevicePreferences(application)
    private val localCache = MobileCacheRepository(application)
    /**
     * Keys the decoded types don't declare are ignored, so extra server fields don't break
     * decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    internal val mutable = MutableStateFlow(MobileState())
    private val state: StateFlow<MobileState> = mutable.asStateFlow()
    /**
     * Used as the cache revision in preference to `credentials.grantRevision`.
     */
    private var observedGrantRevision: String? = null
    /**
     * Kept after a failed refresh, so a retry sends the same rotation id; it is also saved to
     * preferences when created.
     */
    private var refreshRotationId: String? = null
    internal var token: String? = null

    /**
     * Stores the detail as a one-page snapshot. It returns silently when there is no owner, cache
     * identity or revision. A success clears `cacheError` and any other failure sets it, while
     * cancellation is still rethrown.
     */
    private suspend fun persistScheduleDetail(id: String, detail: JsonElement, schedule: Schedule) {
        val owner = state.value.owner ?: return
        val (namespace, key) = detailCacheIdentity(owner, "schedule-detail", id)
            ?: return
        val revision = observedGrantRevision ?: credentials
            ?.grantRevision ?: return
        val value = buildJsonObject {
            put("detail", detail)
            // The schedule revision serves as both cursor and snapshot revision, and the null
            // `nextCursor` marks that no further page follows.
            put("snapshotCursor", JsonPrimitive(schedule.revision))
            put("snapshotRevision", JsonPrimitive(schedule.revision))
            put("nextCursor", JsonNull)
        }
        try {
            localCache.writePage(
                namespace,
                revision,
                key,
                value,
                schedule.revision,
                schedule.revision,
                null,
                System.currentTimeMillis(),
            )
            mutable.update { it.copy(cacheError = null) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            mutable.update { it.copy(cacheError = "cache_unavailable") }
        }
    }

    // Serializes credential refreshes so only one refresh runs at a time.
    private val credentialMutex = Mutex()
    private var credentials: Credentials? = null
    /**
     * Captured before suspending calls and compared afterwards; a change means the connection was
     * replaced.
     */
    internal var generation = 0
    internal var client: MobileControlClient? = null
    private var actionJob: Job? = null

    /**
     * Returns null and reports the code and request id through `onError` for ordinary failures.
     * Authentication failures and cancellation propagate to the caller.
     */
    private suspend fun <T> readSection(
        onError: (String, String?) -> Unit,
        block: suspend () -> T,
    ): T? {
        return try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            val code = readErrorCode(cause)
            if (authenticationFailure(cause)) {
                throw cause
            }
            onError(code, (cause as? MobileApiException)?.requestId)
            null
        }
    }

    internal suspend fun ensureCredentials() {
        credentialMutex.withLock {
            val current = client ?: return
            val ownerGeneration = generation
            val active = credentials ?: return
            // Refreshes when the access token expires within 30 seconds. For example, a token
            // expiring 20 seconds from now is refreshed, and one expiring 60 seconds from now is
            // kept.
            if (Instant.parse(active.accessExpiresAt).isAfter(Instant.now().plusSeconds(30))) {
                return
            }
            // A refresh credential that has already expired fails at once as 401, with no network
            // call.
            if (!Instant.parse(active.refreshExpiresAt).isAfter(Instant.now())) {
                throw MobileApiException("credential_expired", 401)
            }
            val rotationId = refreshRotationId
                ?: MobileControlClient.newMutationId().also {
                    preferences.setRotationId(it)
                    refreshRotationId = it
                }
            val result = call {
                current.refreshCredential(
                    buildJsonObject {
                        put("refreshCredential", active.refreshCredential)
                        put("rotationId", rotationId)
                    },
                )
            }
            val refreshed = json.decodeFromJsonElement<Credentials>(result)
            // Drop the refreshed credentials if the connection was replaced while refreshing.
            if (generation != ownerGeneration || client !== current || credentials !== active) {
                throw CancellationException("Credential connection changed")
            }
            // Saved to preferences before the in-memory fields change. Clearing the rotation id
            // means the next refresh starts a new rotation.
            preferences.saveCredentials(refreshed)
            credentials = refreshed
            token = refreshed.accessToken
            refreshRotationId = null
        }
    }

    /**
     * Starts `block` unless an action is already busy. It optionally refreshes credentials first
     * and records any error in the state.
     */
    private fun action(
        ensureCredentialsFirst: Boolean = true,
        block: suspend () -> Unit,
    ) {
        // A second action is dropped, not queued, while one is running.
        if (state.value.busy) {
            return
        }
        val expected = generation
        mutable.update {
            // Clears the previous error and the "global" failure trace, so stale failures aren't
            // shown during the new action.
            it.copy(busy = true, error = null, failureTraces = it.failureTraces - "global")
        }
        actionJob = viewModelScope.launch {
            try {
                if (ensureCredentialsFirst) {
                    ensureCredentials()
                }
                // Skips `block` if the connection changed while credentials were refreshing.
                if (expected != generation) {
                    return@launch
                }
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Errors from a stale generation or a cleared client are discarded. Authentication
                // failures never set `error`.
                if (expected == generation && client != null) {
                    if (!authenticationFailure(cause)) {
                        mutable.update {
                            it.copy(error = readErrorCode(cause))
                        }
                    }
                }
            } finally {
                // `busy` is reset only for the same generation with a client still present;
                // otherwise it is left as it is.
                if (expected == generation && client != null) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }
}
