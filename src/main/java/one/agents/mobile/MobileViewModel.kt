/*
 * Holds the mobile app's UI state in a StateFlow and drives its start-up from stored preferences.
 * When the view model is created, any remembered owner context is shown at once from cache. That
 * owner is marked offline and keeps only its read capabilities. If a token and endpoint exist, a
 * background action then builds the client, restores cached directories and list pages, confirms
 * credentials and fetches the owner list. It then either loads one owner or clears the cached
 * owner view.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpacePage
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileControlClient

/**
 * The endpoint and a token reader are passed into createApi to build the client. Because it is a
 * var, the factory can be swapped after construction and before the next client is built.
 */
class MobileViewModel(
    application: Application,
    val preferences: DevicePreferences,
    internal var createApi: (String, () -> String?) -> MobileControlClient,
    createCacheRepository: (Application) -> MobileCacheRepository,
) : AndroidViewModel(application) {
    /**
     * Supplies the real preferences, network client and cache repository for the platform's
     * default view model creation.
     */
    constructor(application: Application) : this(
        application,
        DevicePreferences(application),
        { endpoint, read -> MobileControlClient(endpoint, read) },
        { app -> MobileCacheRepository(app) },
    )

    private val localCache = createCacheRepository(application)
    private var client: MobileControlClient? = null
    /**
     * Read from preferences once at construction; token and startupOwnerContext below are both
     * derived from this initial value.
     */
    private var credentials: Credentials? = preferences.credentials()
    private val credentialMutex = Mutex()
    private var sampleConversations: List<Conversation> = emptyList()
    private var sampleSchedules: List<ScheduleSummary> = emptyList()
    private var refreshRotationId = preferences.rotationId
    private var createdDraft: Pair<String, String>? = null
    private var conversationSearchDirty = false
    private var conversationSearchDirtyRevision = 0L
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision = 0L
    private var receiptsDirty = false
    private var receiptsDirtyRevision = 0L
    private var lastReceiptRefreshAt = 0L
    private var recoverEvents = false
    private val eventReadRetries = mutableMapOf<String, EventReadRetry>()
    private var eventCursor: EventCursor? = null
    private var eventAnchor: String? = null
    private var readJob: Job? = null
    private var eventJob: Job? = null
    private var actionJob: Job? = null
    private var detailRefreshJob: Job? = null
    private var ownerRefreshJob: Job? = null
    private var openingConversation = false
    private var desiredRead: String? = null
    private var attemptedRead: String? = null
    private var previewCandidate: JsonObject? = null
    private var observedGrantRevision: String? = null
    private val pendingMutations = mutableMapOf<String, PendingMutation>()
    private var generation = 0
    private var observationVersion: Int = 0
    private var navigationVersion: Int = 0
    /**
     * The client lambda reads this field on every request rather than capturing its value, so
     * later reassignments reach the client.
     */
    private var token = credentials?.accessToken
    private var foreground: Boolean = false
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Null when no credentials were stored, so a signed-out start never restores an owner.
     */
    private val startupOwnerContext: LastOwnerContext? =
        credentials?.let(preferences::lastOwnerContext)
    /**
     * signedIn starts true only when credentials were found in preferences.
     */
    private val mutable = MutableStateFlow(
        MobileState(
            device = preferences.deviceLabel,
            language = preferences.language,
            appearance = preferences.appearance,
            signedIn = credentials != null,
        ),
    )
    val state = mutable.asStateFlow()

    /**
     * 30,000 ms, that is 30 seconds.
     */
    private val receiptRefreshIntervalMs = 30_000L
    private val artifactFiles = ArtifactFiles(application.cacheDir)
    /**
     * Allows at most two avatar reads to run at the same time.
     */
    private val avatarReads = Semaphore(2)
    private val avatarCache = object : LinkedHashMap<String, Any>() {}

    init {
        // The restored owner is shown as cache-only with startup flags set, so the UI presents it
        // before any network reply.
        startupOwnerContext?.let { snapshot ->
            observedGrantRevision = snapshot.grantRevision
            // A restored owner keeps only its read capabilities until the server confirms it.
            val restoredOwner = snapshot.owner.copy(
                online = false,
                reachable = false,
                connected = false,
                capabilities = snapshot.owner.capabilities.filter { it.endsWith(":read") },
            )
            mutable.update { current ->
                current.copy(
                    computerName = preferences.computerName(restoredOwner.ownerId),
                    owner = restoredOwner,
                    ownerCacheOnly = true,
                    transportReachable = true,
                    containerStartupPending = true,
                    containerProfileVisible = true,
                    containerStartupStarted = true,
                )
            }
        }
        // Nothing below runs unless a token exists and the endpoint is non-empty; otherwise the
        // state set above stays as it is.
        if (token != null && preferences.endpoint.isNotEmpty()) action(ensureCredentialsFirst = false) {
            client = createApi(preferences.endpoint) { token }
            // Cached pages are restored only for read capabilities the restored owner kept, for
            // example conversations only if "conversation:read" survived the filter.
            if (state.value.ownerCacheOnly) {
                restoreCachedDirectories()
                val capabilities = state.value.owner?.capabilities.orEmpty()
                if ("conversation:read" in capabilities) {
                    restoreCachedListPage(
                        schedules = false,
                        query = "",
                        selection = MobileListSelection(),
                    )
                }
                if ("schedule:read" in capabilities) {
                    restoreCachedListPage(
                        schedules = true,
                        query = "",
                        selection = MobileListSelection(),
                    )
                }
            }
            ensureCredentials()
            // The check has to follow ensureCredentials so it compares the confirmed grant
            // revision. A changed revision drops the cached owner view.
            if (startupOwnerContext != null &&
                credentials?.grantRevision != startupOwnerContext.grantRevision &&
                state.value.ownerCacheOnly
            ) clearCachedOwnerPresentation()
            if (preferences.deviceLabel.isBlank()) viewModelScope.launch { refreshDeviceLabel() }
            // The listOwners reply is decoded leniently, because the Json instance ignores unknown
            // keys.
            val owners = json
                .decodeFromJsonElement(OwnerSpacePage.serializer(), call { client!!.listOwners() })
                .items
            // If the remembered owner and space pair is missing from the server list, the cached
            // presentation is cleared.
            if (startupOwnerContext != null && owners.none {
                    it.ownerId == startupOwnerContext.owner.ownerId &&
                        it.spaceId == startupOwnerContext.owner.spaceId
                }
            ) clearCachedOwnerPresentation()
            mutable.update { it.copy(owners = owners) }
            val remembered = credentials?.let(preferences::lastOwnerContext)
            // A sole owner takes precedence over the remembered one. For example, owners [A] with
            // B remembered loads A, and owners [A, B] with B remembered loads B. If nothing
            // matches, the cached view is cleared if it is still cache-only.
            val selected = remembered?.let { snapshot ->
                owners.find {
                    it.ownerId == snapshot.owner.ownerId && it.spaceId == snapshot.owner.spaceId
                }
            }
            (owners.singleOrNull() ?: selected)?.let { owner ->
                loadOwner(owner)
            } ?: run {
                if (state.value.ownerCacheOnly) clearCachedOwnerPresentation()
            }
        }
    }

    /** Cancels the read job and forgets the pending read. */
    private fun resetReadObservation() {
        // The job is cancelled before the read ids are cleared, so a running read cannot act on a
        // cleared target.
        readJob?.cancel(); readJob = null
        desiredRead = null; attemptedRead = null
        // Clearing pendingReadId removes the pending read marker from the published state.
        mutable.update { it.copy(pendingReadId = null) }
    }
    /** Values that identify the current avatar source. */
    internal fun runtimeAvatarSource() = listOf(
        generation, client, credentials?.deviceId, credentials?.grantRevision, observedGrantRevision,
        state.value.owner?.ownerId, state.value.owner?.spaceId, state.value.owner?.dataEpoch,
    )

}
