/*
 * Holds the mobile client's screen state in a private MutableStateFlow and exposes it read-only as
 * state, while also holding the connection data that state depends on: the client, token,
 * credentials, event cursor, pending mutations and dirty flags with their revision counters.
 * lookupMutation asks the server for the receipt of a pending mutation and turns every unclear
 * outcome into a MobileApiException code. clearConnection resets all connection fields together
 * and rebuilds state, keeping only language and appearance. forget and revoke both end in
 * clearConnection. onCleared releases resources but leaves stored credentials in place. demo fills
 * state with sample data in debug builds.
 */
package one.agents.mobile

import android.app.Application
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.OperationReceiptPage
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = DevicePreferences(application)
    private val localCache = MobileCacheRepository(application)
    /**
     * ignoreUnknownKeys lets responses that carry fields the contract classes lack still decode
     * instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()
    private val pendingMutations = mutableMapOf<String, PendingMutation>()
    private val eventReadRetries = mutableMapOf<String, EventReadRetry>()
    private val artifactFiles = ArtifactFiles(application)
    /**
     * The anonymous subclass keeps LruCache's default sizeOf, so AVATAR_CACHE_SIZE limits the
     * number of entries, with each avatar counting as one.
     */
    private val avatarCache = object : LruCache<String, AvatarSource>(AVATAR_CACHE_SIZE) {}

    private var client: MobileControlClient? = null
    private var token: String? = null
    private var credentials: Credentials? = null
    private var refreshRotationId: String? = null
    private var ownerRefreshJob: Job? = null
    private var detailRefreshJob: Job? = null
    private var eventCursor: EventCursor? = null
    private var eventAnchor: String? = null
    private var recoverEvents = false
    private var createdDraft: Pair<String, String>? = null

    private var previewCandidate: JsonObject? = null
    private var observedGrantRevision: String? = null
    private var conversationSearchDirty = false
    /**
     * Each dirty flag has a revision counter; clearConnection sets the flags false and increments
     * the counters, and no shown code ever lowers a counter.
     */
    private var conversationSearchDirtyRevision = 0L
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision = 0L
    private var receiptsDirty = false
    private var receiptsDirtyRevision = 0L
    private var lastReceiptRefreshAt = 0L
    private var generation = 0
    private var actionJob: Job? = null
    private var sampleConversations: List<Conversation>? = null
    private var sampleSchedules: List<ScheduleSummary>? = null
    private var navigationVersion = 0

    // Reads the receipt recorded for the pending mutation's client mutation id.
    private suspend fun lookupMutation(pending: PendingMutation): OperationReceipt {
        // The caught error is kept so the code after the try can choose between rethrowing it and
        // reporting reconciliation_required.
        var failure: IOException? = null
        val operations = try {
            call {
                client!!.read(
                    owner = pending.binding,
                    suffix = listOf("operations"),
                    query = mapOf("clientMutationId" to pending.key),
                )
            }.also { element -> validateMobileSchema("OperationReceiptPage", element) }
                .let { element ->
                    json.decodeFromJsonElement<OperationReceiptPage>(element)
                }
        } catch (error: IOException) {
            failure = error
            null
        }
        // operations is null only when the read threw an IOException. Authentication failures and
        // protocol_incompatible are rethrown unchanged, and any other IOException, including other
        // API codes, becomes reconciliation_required with code 0.
        if (operations == null) {
            if (failure is MobileApiException &&
                (authenticationFailure(failure) || failure.code == "protocol_incompatible")
            ) {
                throw failure
            }
            throw MobileApiException("reconciliation_required", 0)
        }
        // The query already filters by the key, so a page with two items, or with one item
        // carrying a different clientMutationId, is treated as protocol_incompatible rather than
        // as not found.
        if (operations.items.size > 1 ||
            operations.items.any { item -> item.clientMutationId != pending.key }
        ) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // An empty page means the server has no receipt for the key yet, reported as
        // reconciliation_required. Exactly one matching item is returned.
        return operations.items.singleOrNull() ?: throw MobileApiException("reconciliation_required", 0)
    }

    /**
     * Background jobs are cancelled and event observation stopped before the client is closed.
     * Stored credentials and artifact files are then removed, and state is replaced wholesale with
     * only language and appearance taken from preferences.
     */
    internal fun clearConnection() {
        ownerRefreshJob?.cancel()
        ownerRefreshJob = null
        detailRefreshJob?.cancel()
        detailRefreshJob = null
        createdDraft = null
        pendingMutations.clear()
        stopEventObservation()
        eventCursor = null
        eventAnchor = null
        recoverEvents = false
        conversationSearchDirty = false
        scheduleSearchDirty = false
        conversationSearchDirtyRevision++
        scheduleSearchDirtyRevision++
        observedGrantRevision = null
        receiptsDirty = false
        receiptsDirtyRevision++
        lastReceiptRefreshAt = 0L
        eventReadRetries.clear()
        avatarCache.evictAll()
        resetReadObservation()
        navigationVersion++
        token = null
        credentials = null
        refreshRotationId = null
        client?.close()
        client = null
        preferences.forgetCredentials()
        artifactFiles.clear()
        previewCandidate = null
        sampleConversations = emptyList()
        sampleSchedules = emptyList()
        mutable.value = MobileState(language = preferences.language, appearance = preferences.appearance)
    }

    /**
     * Unlike clearConnection, this also increments generation and cancels actionJob before
     * clearing.
     */
    fun forget() {
        generation++
        actionJob?.cancel()
        clearConnection()
    }

    fun cancelPairing() = forget()

    /**
     * An owner shown only from cache is refused with owner_offline. The local connection is
     * cleared only after revokeDevice returns, so a failing call leaves everything in place.
     */
    fun revoke() = action {
        if (state.value.ownerCacheOnly) {
            throw MobileApiException("owner_offline", 0)
        }
        call {
            client!!.revokeDevice()
        }
        clearConnection()
    }

    /**
     * Releases the same resources as clearConnection and also closes localCache. It never calls
     * forgetCredentials, so pairing persists across view model instances.
     */
    override fun onCleared() {
        ownerRefreshJob?.cancel()
        detailRefreshJob?.cancel()
        stopEventObservation()
        client?.close()
        avatarCache.evictAll()
        artifactFiles.clear()
        localCache.close()
        super.onCleared()
    }

    fun demo() {
        // Runs only in debug builds, when no action is busy and nothing is paired. Because it sets
        // paired, a second call returns here.
        if (!BuildConfig.DEBUG || state.value.busy || state.value.paired) {
            return
        }
        val time = "2026-10-04T03:00:00Z"
        // All three conversations share one fixed timestamp for createdAt and updatedAt. Only
        // index 0 reports an active run.
        val conversations = listOf("移动端实施契约", "本周项目进度", "运行状态复核")
            .mapIndexed { index, title ->
                Conversation(
                    conversationId = "demo-$index",
                    kind = "runtime_conversation",
                    title = title,
                    runtimeId = "demo-runtime",
                    archived = false,
                    hasActiveRun = index == 0,
                    unreadCount = "1",
                    latestSequence = "0",
                    lastReadSequence = "0",
                    status = "idle",
                    channelBindings = emptyList(),
                    createdAt = time,
                    updatedAt = time,
                    capabilities = listOf("read"),
                )
            }
        // The index chooses each variant. Index 1 gets the weekly cron "0 17 * * 5", enabled false
        // and status paused. Indexes 0 and 2 use the weekday cron and are enabled, with status
        // enabled and blocked.
        val schedules = listOf("每日工作摘要", "每周项目回顾", "远程运行巡检")
            .mapIndexed { index, title ->
                ScheduleSummary(
                    scheduleId = "demo-schedule-$index",
                    title = title,
                    runtimeId = "demo-runtime",
                    cronExpression = if (index == 1) "0 17 * * 5" else "0 9 * * 1-5",
                    timezone = "Asia/Shanghai",
                    enabled = index != 1,
                    status = listOf("enabled", "paused", "blocked")[index],
                    overlapPolicy = "skip",
                    timeoutMs = 300_000L,
                    channelBindings = emptyList(),
                    missedRuns = 0L,
                    revision = "1",
                    capabilities = listOf("read"),
                )
            }
        val runtimes = listOf(
            Runtime(
                runtimeId = "demo-runtime",
                name = "Demo Runtime",
                providerId = "local",
                online = false,
                trustedWorkspaces = emptyList(),
                capabilities = listOf("read"),
            ),
        )
        sampleConversations = conversations
        sampleSchedules = schedules
        // Replaces the whole state instead of merging, so any earlier fields other than language
        // and appearance are dropped.
        mutable.update {
            MobileState(
                language = it.language,
                appearance = it.appearance,
                conversations = conversations,
                schedules = schedules,
                runtimes = runtimes,
                paired = true,
            )
        }
    }

    /**
     * eventReadRetries holds one of these per key, with the failure count and the elapsed-time
     * mark for the next attempt. clearConnection clears them.
     */
    private data class EventReadRetry(val failures: Int, val retryAtElapsedMs: Long)
}
