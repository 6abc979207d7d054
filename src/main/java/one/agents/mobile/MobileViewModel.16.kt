/*
 * Holds the mobile client's screen state as a StateFlow and moves it between owner spaces. Loading
 * an owner cancels any running refresh and event observation, then reads and checks the bootstrap
 * data. It then decides whether the new data continues the owner already shown, resets the state
 * to match, restores cached lists, and launches a background refresh. Many private fields track
 * cursors, dirty flags and revision counters that each owner load resets, so per-owner work starts
 * from a known baseline.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import one.agents.mobile.contract.Bootstrap
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

/**
 * Screen state lives in one MutableStateFlow; all changes go through update so that each change is
 * a single atomic copy.
 */
class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable

    /**
     * Unknown keys are ignored, so extra fields in server responses do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val preferences = DevicePreferences(application)
    private var credentials: Credentials? = null
    private var client: MobileControlClient? = null

    private var eventCursor: EventCursor? = null
    private var eventAnchor: String? = null
    private var ownerRefreshJob: Job? = null
    private var detailRefreshJob: Job? = null
    private var recoverEvents = false
    private var receiptsDirty = false
    private var conversationSearchDirty = false
    private var scheduleSearchDirty = false
    /**
     * The grant revision from the last loaded bootstrap; it is one of the conditions for treating
     * a reload as the same owner.
     */
    private var observedGrantRevision: String? = null
    /**
     * These counters only grow; each owner load increments them alongside clearing the matching
     * dirty flag.
     */
    private var receiptsDirtyRevision = 0L
    private var conversationSearchDirtyRevision = 0L
    private var scheduleSearchDirtyRevision = 0L
    private var previewCandidate: JsonObject? = null
    private var createdDraft: Pair<String, String>? = null
    private var navigationVersion = 0
    private val eventReadRetries = mutableMapOf<String, EventReadRetry>()
    private val avatarCache = AvatarCache(application)

    // Loads an owner space: reads and checks the bootstrap data, restores the cached lists
    // and starts the owner refresh.
    private suspend fun loadOwner(owner: OwnerSpace) {
        // Earlier refresh jobs and observations are stopped first so that they do not keep working
        // for the owner being replaced.
        ownerRefreshJob?.cancel()
        detailRefreshJob?.cancel()
        stopEventObservation()
        resetReadObservation()
        // Without a client the load fails as an expired credential with status 401.
        val serverClient = client ?: throw MobileApiException("credential_expired", 401)
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val raw = call { serverClient.read(binding, listOf("bootstrap")) }
        val decoded = json.decodeFromJsonElement<Bootstrap>(raw)
        // The decoded object is encoded back to JSON and checked against the Bootstrap schema, so
        // only fields the model knows are validated.
        validateMobileSchema("Bootstrap", json.encodeToJsonElement(decoded))
        // Only major version 1 is accepted, with a minor number that has no leading zero:
        // "mobile-control/1.0" and "mobile-control/1.12" pass, "mobile-control/1.01" and
        // "mobile-control/2.0" fail.
        if (!decoded.protocolVersion.matches(Regex("^mobile-control/1\\.(0|[1-9][0-9]*)$"))) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // The bootstrap must describe the exact owner and space that were requested.
        if (decoded.ownerSpace.ownerId != binding.ownerId || decoded.ownerSpace.spaceId != binding.spaceId) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // The effective capabilities are those both lists grant; for example, {conversation:read,
        // schedule:read} and {conversation:read} leave only conversation:read.
        val bootstrapCapabilities = decoded.capabilities.intersect(decoded.ownerSpace.capabilities.toSet())
        if (decoded.dataEpoch != decoded.ownerSpace.dataEpoch) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        val decodedOwner = decoded.ownerSpace.copy(capabilities = bootstrapCapabilities.toList())
        // The owner context is saved only while credentials are held, and runCatching keeps a
        // failed save from aborting the load.
        credentials?.let { bound ->
            runCatching {
                call {
                    preferences.saveLastOwnerContext(
                        decodedOwner,
                        decoded.grantRevision,
                        bound,
                    )
                }
            }
        }
        // This counts as the same owner only if owner, space and data epoch match the current
        // state and the grant revision is unchanged; a new grant revision alone resets everything
        // below.
        val sameOwner = state.value.owner?.let {
            it.ownerId == binding.ownerId && it.spaceId == binding.spaceId && it.dataEpoch == decoded.dataEpoch
        } == true &&
            observedGrantRevision == decoded.grantRevision
        // For a different owner, the draft, avatar cache and unsent messages are dropped so that
        // none carry over.
        if (!sameOwner) {
            createdDraft = null
            avatarCache.evictAll()
            mutable.update { it.copy(draftText = "", pendingMessages = emptyList()) }
        }
        val preservedConversationSelection =
            if (sameOwner) state.value.conversationSelection else MobileListSelection()
        val preservedScheduleSelection =
            if (sameOwner) state.value.scheduleSelection else MobileListSelection()
        val preservedConversationQuery = if (sameOwner) state.value.conversationQuery else ""
        val preservedScheduleQuery = if (sameOwner) state.value.scheduleQuery else ""
        // Event reading restarts from the snapshot cursor under the new data epoch.
        eventCursor = EventCursor(decoded.dataEpoch)
        eventAnchor = decoded.snapshotCursor
        recoverEvents = false
        conversationSearchDirty = false
        scheduleSearchDirty = false
        conversationSearchDirtyRevision += 1L
        scheduleSearchDirtyRevision += 1L
        // The grant revision is recorded here so the next load can compare against it.
        observedGrantRevision = decoded.grantRevision
        previewCandidate = null
        navigationVersion += 1
        receiptsDirty = false
        receiptsDirtyRevision += 1L
        eventReadRetries.clear()
        // Lists, pending messages, creation state and stale flags survive only for the same owner;
        // every detail view is cleared, and a missing read capability marks that list as
        // requires_owner_action.
        mutable.update {
            it.copy(
                avatars = emptyMap(),
                computerName = preferences.computerName(decodedOwner.ownerId),
                owner = decodedOwner,
                conversations = if (sameOwner) it.conversations else emptyList(),
                schedules = if (sameOwner) it.schedules else emptyList(),
                agents = emptyList(),
                pendingMessages = if (sameOwner) it.pendingMessages else emptyList(),
                current = null,
                currentConversationPage = null,
                currentSchedulePage = null,
                peers = emptyList(),
                receipts = emptyList(),
                preview = null,
                previewLoading = false,
                creation = if (sameOwner) it.creation else null,
                creating = false,
                conversationPage = null,
                schedulePage = null,
                scheduleMessages = emptyList(),
                conversationUnsupported = if ("conversation:read" in bootstrapCapabilities) null else "requires_owner_action",
                scheduleUnsupported = if ("schedule:read" in bootstrapCapabilities) null else "requires_owner_action",
                conversationQuery = preservedConversationQuery,
                scheduleQuery = preservedScheduleQuery,
                conversationSelection = preservedConversationSelection,
                scheduleSelection = preservedScheduleSelection,
                conversationCacheStale = if (sameOwner) it.conversationCacheStale else false,
                scheduleCacheStale = if (sameOwner) it.scheduleCacheStale else false,
                currentSchedule = null,
                contentLoading = false,
                events = emptyList(),
                content = null,
                nextEvent = null,
                attachments = emptyList(),
                scheduleEntry = null,
                conversationFilter = null,
                selectedEvent = null,
                scheduleEditing = false,
                compose = false,
                pendingAction = null,
                error = null,
                notice = null,
                participants = emptyList(),
                participantDraft = null,
            )
        }
        // Cached directories and list pages are shown before the network refresh, and only for
        // lists the owner may read.
        restoreCachedDirectories()
        if ("conversation:read" in bootstrapCapabilities) {
            restoreCachedListPage(
                schedule = false,
                query = preservedConversationQuery,
                selection = preservedConversationSelection,
            )
        }
        if ("schedule:read" in bootstrapCapabilities) {
            restoreCachedListPage(
                schedule = true,
                query = preservedScheduleQuery,
                selection = preservedScheduleSelection,
            )
        }
        // The function suspends at its calls, so any job started in the meantime is cancelled
        // before the single new refresh is launched.
        ownerRefreshJob?.cancel()
        mutable.update { it.copy(busy = true) }
        // The refresh receives the preserved queries and selections captured above rather than
        // rereading state that may since have changed.
        ownerRefreshJob = viewModelScope.launch {
            refreshOwnerData(
                bootstrapClient = serverClient,
                binding = binding,
                bootstrap = decoded,
                capabilities = bootstrapCapabilities,
                conversationQuery = preservedConversationQuery,
                conversationSelection = preservedConversationSelection,
                scheduleQuery = preservedScheduleQuery,
                scheduleSelection = preservedScheduleSelection,
            )
        }
    }

    /**
     * Returns false when no owner is loaded; otherwise owner, space and data epoch must all match
     * the state's current owner.
     */
    private fun ownerMatches(owner: OwnerBinding, dataEpoch: String): Boolean {
        val current = state.value.owner
        return current != null &&
            current.ownerId == owner.ownerId &&
            current.spaceId == owner.spaceId &&
            current.dataEpoch == dataEpoch
    }

}
