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
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.jvm.internal.Ref
import one.agents.mobile.contract.Artifact
import one.agents.mobile.contract.Bootstrap
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ConversationPage
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.DeviceGrant
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.OperationReceiptPage
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.OwnerSpacePage
import one.agents.mobile.contract.PairingClaim
import one.agents.mobile.contract.PermissionChange
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.ResourceRef
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleExecution
import one.agents.mobile.contract.ScheduleExecutionPage
import one.agents.mobile.contract.SchedulePreview
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.contract.ScheduleSummaryPage
import one.agents.mobile.contract.Snapshot
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.net.EventCursor
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding
import one.agents.mobile.net.StreamEvent
import one.agents.mobile.net.checkId
import one.agents.mobile.net.verifyRuntimeAvatar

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
    /**
     * While this is null, a refresh throws a credential_expired error with code 401 and makes no
     * request.
     */
    /**
     * Null until assigned; every read below dereferences it with !! and throws while it is unset.
     */
    /**
     * Most actions dereference this with !!, so it must be set before any network action runs.
     */
    internal var client: MobileControlClient? = null
    /**
     * Read from preferences once at construction; token and startupOwnerContext below are both
     * derived from this initial value.
     */
    /**
     * Its deviceId must equal the one named in a permission.changed event; while this is null, any
     * event naming a device is rejected.
     */
    /**
     * Stays null until it is set, so detail keys cannot be built before then; it also supplies the
     * grant revision when observedGrantRevision is unset.
     */
    private var credentials: Credentials? = preferences.credentials()
    // Serializes credential refreshes so only one refresh runs at a time.
    private val credentialMutex = Mutex()
    /**
     * These lists are the only source for applySampleList.
     */
    private var sampleConversations: List<Conversation> = emptyList()
    private var sampleSchedules: List<ScheduleSummary> = emptyList()
    /**
     * Kept after a failed refresh, so a retry sends the same rotation id; it is also saved to
     * preferences when created.
     */
    private var refreshRotationId = preferences.rotationId
    internal var createdDraft: Pair<String, String>? = null
    private var conversationSearchDirty = false
    /**
     * Each dirty flag has a revision counter; clearConnection sets the flags false and increments
     * the counters, and no shown code ever lowers a counter.
     */
    private var conversationSearchDirtyRevision = 0L
    /**
     * Set when a transient read failure hits the schedule feed. The revision counts each such
     * marking, so repeated failures are told apart even while the flag stays true.
     */
    private var scheduleSearchDirty = false
    private var scheduleSearchDirtyRevision = 0L
    /**
     * Set while operation receipts need to be re-read. It is cleared only after a successful read
     * whose revision still matches receiptsDirtyRevision.
     */
    private var receiptsDirty = false
    /**
     * Each dirty flag has a counter that only increases, so two markings can be told apart even
     * while the flag stays true.
     */
    /**
     * Each of the *DirtyRevision counters only ever increases, so a later change can be told apart
     * from an earlier one even when the boolean flag has the same value.
     */
    /**
     * These counters only grow; each owner load increments them alongside clearing the matching
     * dirty flag.
     */
    private var receiptsDirtyRevision = 0L
    /**
     * Monotonic time of the last receipt refresh, from elapsedRealtime, so wall-clock changes do
     * not affect it; it starts at zero.
     */
    /**
     * Set only after a refresh succeeds, so a failed read does not start the wait.
     */
    private var lastReceiptRefreshAt = 0L
    private var recoverEvents = false
    /**
     * Keyed by section name. An entry exists only while that section's last event read failed and
     * a retry is scheduled.
     */
    /**
     * Keyed by "operations", "conversation" and "schedule". A key that is present keeps a list
     * search refreshing even when that list is not restricted.
     */
    private val eventReadRetries = mutableMapOf<String, EventReadRetry>()
    internal var eventCursor: EventCursor? = null
    internal var eventAnchor: String? = null
    private var readJob: Job? = null
    private var eventJob: Job? = null
    private var actionJob: Job? = null
    /**
     * Refresh launched after a cached restore; beginDetail cancels it so a refresh for an earlier
     * conversation cannot keep running.
     */
    /**
     * In this file it is only assigned, by the background refresh that openSchedule starts on a
     * cache hit.
     */
    private var detailRefreshJob: Job? = null
    private var ownerRefreshJob: Job? = null
    private var openingConversation = false
    /**
     * Highest sequence waiting to be acknowledged; it only grows while requests are pending.
     */
    internal var desiredRead: String? = null
    /**
     * Targets at or below this are skipped; retryRead clears it so the same target can be sent
     * again.
     */
    internal var attemptedRead: String? = null
    /**
     * This and state.preview are cleared together in editSchedule and clearSchedule.
     */
    /**
     * The candidate JSON behind the current preview; saveSchedule compares against it, so it must
     * change only together with the preview in state.
     */
    private var previewCandidate: JsonObject? = null
    /**
     * When set, this must equal the credentials' grantRevision or the cache is skipped; when null,
     * the credentials' revision is used.
     */
    /**
     * Highest grant revision already applied; null means none yet, so the first permission change
     * is always taken.
     */
    /**
     * This holds the last grant revision that was accepted. It is parsed as a BigInteger, so
     * arbitrarily long decimal revisions compare numerically, and a non-numeric value throws
     * NumberFormatException.
     */
    /**
     * When set, cacheIdentity uses this instead of credentials.grantRevision.
     * clearCachedOwnerPresentation resets it to null.
     */
    /**
     * Takes precedence over the credentials' grantRevision both when pages are written and when
     * detail keys are built.
     */
    /**
     * When persisting, this takes precedence over the grant revision held in credentials.
     */
    /**
     * Used as the cache revision in preference to `credentials.grantRevision`.
     */
    /**
     * The grant revision from the last loaded bootstrap; it is one of the conditions for treating
     * a reload as the same owner.
     */
    /**
     * Read before a list fetch and compared again after it fails; if it changed in between, the
     * previous list is not restored.
     */
    private var observedGrantRevision: String? = null
    /**
     * Keyed by the fingerprint JSON string built in `submit`; holds at most 32 entries, because a
     * new fingerprint is refused once that many are pending.
     */
    private val pendingMutations = mutableMapOf<String, PendingMutation>()
    /**
     * restoreCachedDirectories records this value before its suspending reads and discards its
     * results if the value differs afterwards.
     */
    /**
     * Compared by prepareArtifact's current() check; any change invalidates a download that is
     * still in flight.
     */
    /**
     * readCurrentDeviceLabel captures this before its request and applies the result only if the
     * value is unchanged afterwards.
     */
    /**
     * Captured before suspending calls and compared afterwards; a change means the connection was
     * replaced.
     */
    internal var generation = 0
    /**
     * Incremented on every stop, so each observation run can be told apart from the ones before
     * it.
     */
    /**
     * Each launched loop captures this value and stops, or discards a finished sync, once the value
     * has changed.
     */
    /**
     * Compared with the version a refresh pass was started with. After each network read, a
     * mismatch makes the pass return null and drop its results.
     */
    /**
     * observationVersion is captured by a recovery and compared after waits, and navigationVersion
     * is compared before and after the detail reads; a mismatch on either one makes the pending
     * write a no-op.
     */
    internal var observationVersion: Int = 0
    /**
     * Bumped whenever the open conversation or viewed schedule is removed or conversation reading
     * is no longer granted, so observers can tell that the current screen went away.
     */
    /**
     * Compared against the version argument of both restore methods; any difference means the
     * restored data belongs to an earlier screen.
     */
    /**
     * Counter stamped on each navigation: opening A returns 1 and opening B returns 2, so A's late
     * results compare 1 with 2 and are dropped.
     */
    /**
     * Raised on each back(); a request whose captured value no longer matches belongs to a screen
     * that has been left.
     */
    // Detail loads compare the version they captured with this one to drop stale results.
    /**
     * A detail load whose version no longer equals this value counts as superseded.
     */
    /**
     * Read before a submit and compared after it; a different value means the callback is skipped.
     */
    internal var navigationVersion: Int = 0
    /**
     * The client lambda reads this field on every request rather than capturing its value, so
     * later reassignments reach the client.
     */
    internal var token = credentials?.accessToken
    internal var foreground: Boolean = false
    /**
     * Keys the decoded types don't declare are ignored, so extra server fields don't break
     * decoding.
     */
    /**
     * Unknown keys are ignored, so extra fields in server responses do not make decoding fail.
     */
    /**
     * Extra fields from the server are skipped instead of failing decoding.
     */
    /**
     * ignoreUnknownKeys lets responses that carry fields the contract classes lack still decode
     * instead of failing.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * Null when no credentials were stored, so a signed-out start never restores an owner.
     */
    private val startupOwnerContext: LastOwnerContext? =
        credentials?.let(preferences::lastOwnerContext)
    /**
     * All writes go through this flow; observers only see the read-only state below.
     */
    /**
     * All writes go through update on this flow, so each event's change is applied atomically
     * against the latest state; an exception thrown inside an update lambda leaves the state
     * untouched.
     */
    /**
     * The initial state counts the device as paired whenever stored credentials exist.
     */
    /**
     * Exposed read-only through state; all writes go through update.
     */
    /**
     * The only writable state; changes go through update so writes from concurrent coroutines are
     * not lost.
     */
    /**
     * Every change goes through update, so each writer copies from the latest value.
     */
    /**
     * The writable source of truth; state is its read-only view for observers.
     */
    /**
     * Screen state lives in one MutableStateFlow; all changes go through update so that each change is
     * a single atomic copy.
     */
    internal val mutable = MutableStateFlow(
        MobileState(
            deviceLabel = preferences.deviceLabel,
            language = preferences.language,
            appearance = preferences.appearance,
            paired = credentials != null,
        ),
    )
    /**
     * Exposes the mutable flow as a read-only StateFlow, so only this class can change the state.
     */
    val state = mutable.asStateFlow()

    /**
     * 30,000 ms, that is 30 seconds.
     */
    /**
     * Smallest gap between two successful receipt reads. It is added to lastReceiptRefreshAt to
     * throttle the next read.
     */
    private val receiptRefreshIntervalMs = 30_000L
    private val artifactFiles = ArtifactFiles(application.cacheDir)
    // Keep private avatar transfer serialized at the ViewModel boundary.
    private val avatarReads = Semaphore(1)
    // Runtime avatars are keyed by stable local identifiers so a refreshed owner
    // or grant can miss the cache cleanly.
    /**
     * No sizeOf override, so the limit counts entries, not bytes; the whole cache is emptied
     * whenever a newer permission grant is applied.
     */
    /**
     * The anonymous subclass keeps LruCache's default sizeOf, so AVATAR_CACHE_SIZE limits the
     * number of entries, with each avatar counting as one.
     */
    private val avatarCache = object : LruCache<String, Bitmap>(AVATAR_CACHE_SIZE) {}

    init {
        // The restored owner is shown as cache-only, so the UI presents it before any network
        // reply.
        startupOwnerContext?.let { snapshot ->
            observedGrantRevision = snapshot.grantRevision
            // A restored owner keeps only its read capabilities until the server confirms it.
            val restoredOwner = snapshot.owner.copy(
                online = false,
                capabilities = snapshot.owner.capabilities.filter { it.endsWith(":read") },
            )
            mutable.update { current ->
                current.copy(
                    computerLabel = preferences.computerName(restoredOwner.ownerId),
                    owner = restoredOwner,
                    ownerCacheOnly = true,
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
            if (preferences.deviceLabel.isBlank()) viewModelScope.launch { readDeviceLabel() }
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
    }
    /** Values that identify the current avatar source. */
    internal fun runtimeAvatarSource() = listOf(
        generation, client, credentials?.deviceId, credentials?.grantRevision, observedGrantRevision,
        state.value.owner?.ownerId, state.value.owner?.spaceId, state.value.owner?.dataEpoch,
    )

    /*
     * Stores the runtime and project directory lists as single cached JSON pages and restores them
     * into the observable state. presentationCacheIdentity builds the namespace and page key from the
     * endpoint, the owner, the space, the device, the grant revision and the data epoch.
     * savePresentation and cachedPresentation write and read a page's "items" array through that key.
     * restoreCachedDirectories validates and decodes both lists, then applies them only if nothing
     * changed while it was suspended.
     */
    // Resolves the cache namespace and page key for a presentation section; null when the
    // owner, credentials or grant revision do not line up.
    private fun presentationCacheIdentity(
        section: String,
        kind: CacheResourceKind,
    ): Pair<String, MobileCachePageKey>? {
        val owner = state.value.owner ?: return null
        val c = credentials ?: return null
        val grant = observedGrantRevision ?: c.grantRevision
        // For example, an observed "r2" against a credential revision of "r1" returns null, so nothing
        // is read or written.
        if (grant != c.grantRevision) return null
        // A failure to build the namespace is treated as no cache instead of an error.
        val namespace =
            runCatching {
                localCache.namespace(preferences.endpoint, owner.ownerId, owner.spaceId, c.deviceId, grant)
            }.getOrNull() ?: return null
        // Including dataEpoch in the key means a new epoch never reads pages stored under an older
        // one.
        return namespace to
            localCache.pageKey(namespace, owner.dataEpoch, section, "", emptyList(), null, kind)
    }

    // Cache writes are best-effort: failures other than cancellation are ignored.
    private suspend fun savePresentation(
        section: String,
        items: JsonArray,
        kind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY,
    ) {
        val identity = presentationCacheIdentity(section, kind) ?: return
        val grant = observedGrantRevision ?: credentials?.grantRevision ?: return
        try {
            localCache.writePage(
                identity.first,
                grant,
                identity.second,
                buildJsonObject {
                    put("items", items)
                    // The page is always written with the fixed revision and cursors "0" and no next cursor.
                    put("snapshotRevision", "0")
                    put("snapshotCursor", "0")
                    put("nextCursor", JsonNull)
                },
                "0",
                "0",
                null,
                System.currentTimeMillis(),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the caller's coroutine still stops.
            throw e
        } catch (e: Exception) {
        }
    }

    private suspend fun cachedPresentation(
        section: String,
        kind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY,
    ): JsonArray? {
        val identity = presentationCacheIdentity(section, kind) ?: return null
        return try {
            // A missing page, a missing "items" field or a wrong JSON type gives null.
            localCache.readPage(identity.first, identity.second)
                ?.payload
                ?.jsonObject
                ?.get("items")
                ?.jsonArray
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun restoreCachedDirectories() {
        val version = generation
        val owner = state.value.owner ?: return
        // One element that fails schema validation or decoding makes the whole list null, so
        // current.runtimes is kept.
        val rows =
            cachedPresentation("runtime-directory")?.let { array ->
                runCatching {
                    array.map { element ->
                        validateMobileSchema("Runtime", element)
                        json.decodeFromJsonElement<Runtime>(element)
                    }
                }.getOrNull()
            }
        val projects =
            cachedPresentation("project-directory")?.let { array ->
                runCatching {
                    array.map { element ->
                        validateMobileSchema("Project", element)
                        json.decodeFromJsonElement<Project>(element)
                    }
                }.getOrNull()
            }
        // Both checks use the owner captured before the reads, so a switched owner or epoch drops the
        // stale lists.
        if (generation == version && ownerMatches(OwnerBinding(owner.ownerId, owner.spaceId), owner.dataEpoch)) {
            mutable.update { current ->
                current.copy(
                    runtimes =
                        rows?.map { runtime ->
                            // Cache-only owners see runtimes as offline and read-only.
                            if (current.ownerCacheOnly) runtime.copy(healthy = false, allowedActions = emptyList()) else runtime
                        } ?: current.runtimes,
                    projects = projects ?: current.projects,
                )
            }
        }
    }

    /*
     * Loads a runtime's avatar bitmap for the current owner through three tiers: an in-memory
     * avatarCache, a persisted private-avatar presentation that is verified again before decoding, and
     * a network read that is hashed, packaged, verified and saved. A single-permit semaphore
     * serializes the persisted and network tiers. current() is checked again after each suspension, so
     * a result is dropped once the source or the runtime's avatar reference changes.
     */
    // Loads a runtime's avatar, reusing cached copies where possible and fetching,
    // decoding and saving it otherwise.
    internal suspend fun loadRuntimeAvatar(runtime: Runtime?): Bitmap? {
        if (runtime == null) return null
        val source = runtimeAvatarSource()
        val owner = state.value.owner ?: return null
        val reference = runtime.avatar ?: return null
        // Joining with a NUL separator keeps adjacent fields from running together. A new generation,
        // grant revision or data epoch gives a new key, so older entries are simply missed.
        val cacheKey =
            listOf(
                generation,
                credentials?.deviceId,
                credentials?.grantRevision,
                observedGrantRevision,
                owner.ownerId,
                owner.spaceId,
                owner.dataEpoch,
                runtime.id,
                reference,
            ).joinToString("\u0000")
        val section = "avatar-${runtime.id}-$reference"

        // Whether the runtime still shows this avatar for the same source.
        fun current() =
            source == runtimeAvatarSource() &&
                state.value.runtimes.any { it.id == runtime.id && it.avatar == reference }

        if (!current()) return null
        avatarCache.get(cacheKey)?.let {
            return if (current()) it else null
        }

        avatarReads.withPermit {
            try {
                if (!current()) return null
                // A queued duplicate cannot re-enter the authenticated boundary after another
                // task supplies the same revision. The account check still precedes reuse.
                avatarCache.get(cacheKey)?.let {
                    return if (current()) it else null
                }
                val verified =
                    cachedPresentation(section, CacheResourceKind.PRIVATE_AVATAR)
                        ?.singleOrNull()
                        ?.let {
                            // A persisted entry that fails verification or decoding becomes null here, so the
                            // load falls through to the network rather than failing.
                            runCatching {
                                decodeRuntimeAvatar(
                                    verifyRuntimeAvatar(it, runtime.id, reference),
                                )
                            }
                                .getOrNull()
                        }
                if (!current()) return null
                if (verified != null) {
                    avatarCache.put(cacheKey, verified)
                    return verified
                }

                // After both local tiers miss, cache-only mode or an offline owner ends the load with
                // null.
                if (state.value.ownerCacheOnly || !owner.online) return null
                val api = client ?: return null
                ensureCredentials()
                if (!current()) return null
                val asset = call {
                    api.runtimeAvatar(
                        OwnerBinding(owner.ownerId, owner.spaceId),
                        runtime.id,
                        reference,
                    )
                }
                val bitmap = call { decodeRuntimeAvatar(asset) } ?: return null
                if (!current()) return null
                // The digest is lowercase hex, two characters per byte, so 32 bytes give 64 characters.
                // Masking with 0xff stops negative bytes from formatting as sign-extended values.
                val digest =
                    MessageDigest.getInstance("SHA-256")
                        .digest(asset.bytes)
                        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                val packaged = buildJsonObject {
                    put("id", reference)
                    put("runtimeId", runtime.id)
                    put("mime", asset.mime)
                    put("sizeBytes", asset.bytes.size)
                    put("sha256", digest)
                    put("base64", Base64.getEncoder().encodeToString(asset.bytes))
                }
                // The new package passes the same check used on persisted entries before it is saved. If
                // this throws, the save is skipped and the catch returns null.
                verifyRuntimeAvatar(packaged, runtime.id, reference)
                savePresentation(
                    section,
                    JsonArray(listOf(packaged)),
                    CacheResourceKind.PRIVATE_AVATAR,
                )
                if (!current()) return null

                avatarCache.put(cacheKey, bitmap)
                return bitmap
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other failures return null, and the connection is cleared only while the source is still
                // current and the error is an authentication failure.
                if (current() && authenticationFailure(error)) clearConnection()
                return null
            }
        }
    }

    /*
     * Holds the mobile screen's observable state and runs avatar loading, artifact download
     * preparation and foreground event observation against the current session. Each network operation
     * snapshots session values such as client, credentials, owner and the version counters before
     * calling out, then rechecks them afterwards so results from a session that has since changed are
     * dropped. Artifact preparation stages a downloaded file and hands it to the
     * caller exactly once, discarding it on any failure. Foreground changes start or stop event
     * observation, and every stop bumps observationVersion.
     */
    /**
     * Checks run in order: owner online, then capability and allowed action, then the artifact
     * still listed under a known run; each failure maps to its own error code.
     */
    internal fun prepareArtifact(artifact: Artifact, ready: (PreparedArtifact) -> Unit) = action {
        val owner = state.value.owner ?: throw MobileApiException("owner_offline", 0)
        if (state.value.demo || "artifact:read" !in owner.capabilities || "download" !in artifact.allowedActions) {
            throw MobileApiException("scope_denied", 403)
        }
        val bound = state.value.runs.any { run ->
            run.artifacts.any { child -> child.id == artifact.id && child.runId == artifact.runId }
        }
        if (!bound) throw MobileApiException("resource_not_found", 404)
        // Snapshots taken before any network call; current() compares against them after each
        // suspension point.
        val version = generation
        val navigation = navigationVersion
        val deviceId = credentials?.deviceId ?: throw MobileApiException("credential_expired", 401)
        val grantRevision = observedGrantRevision ?: throw MobileApiException("protocol_incompatible", 0)
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val clientSnapshot = client ?: throw MobileApiException("credential_expired", 401)
        // The artifact still belongs to the same session, navigation, owner space and data epoch.
        val current: () -> Boolean = {
            generation == version &&
                navigationVersion == navigation &&
                client === clientSnapshot &&
                credentials?.deviceId == deviceId &&
                observedGrantRevision == grantRevision &&
                state.value.runs.any { run ->
                    run.artifacts.any { child -> child.id == artifact.id && child.runId == artifact.runId }
                } &&
                state.value.owner.let { currentOwner ->
                    currentOwner != null &&
                        currentOwner.ownerId == binding.ownerId &&
                        currentOwner.spaceId == binding.spaceId &&
                        currentOwner.dataEpoch == owner.dataEpoch &&
                        "artifact:read" in currentOwner.capabilities
                }
        }
        // The artifact is re-read and schema-validated, and the fresh copy is downloaded rather
        // than the caller's possibly stale one.
        val raw = call { clientSnapshot.read(binding, listOf("artifacts", artifact.id)) }
        validateMobileSchema("Artifact", raw)
        val fresh: Artifact = json.decodeFromJsonElement(raw)
        // A response for a different id or run counts as a protocol error, not a missing resource.
        if (fresh.id != artifact.id || fresh.runId != artifact.runId) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        if (!current()) throw CancellationException("Artifact binding changed")
        var staged: File? = null
        try {
            call {
                artifactFiles.stage { target ->
                    clientSnapshot.downloadArtifact(binding, fresh, target)
                }.also { staged = it }
            }
            if (!current()) throw CancellationException("Artifact binding changed")
            // current is passed on so the consumer can recheck the binding later while it uses the
            // file.
            ready(PreparedArtifact(staged!!, fresh, current))
            // Ownership of the file passes to the caller here, who releases it through
            // discardArtifact. If ready throws, staged is still set and finally deletes it.
            staged = null
        } finally {
            staged?.let(artifactFiles::discard)
        }
    }

    internal fun discardArtifact(artifact: PreparedArtifact) {
        artifactFiles.discard(artifact.file)
    }

    fun observeForeground(active: Boolean) {
        foreground = active
        // The flag is stored before starting or stopping, so it already holds the new value while
        // that work runs.
        if (active) startEventObservation() else stopEventObservation()
    }

    private fun stopEventObservation() {
        observationVersion += 1
        eventJob?.cancel()
        eventJob = null
    }

    fun retryEventObservation() {
        // Stopping first cancels the old job and bumps observationVersion before a new run starts,
        // so two runs never share a version.
        stopEventObservation()
        startEventObservation()
    }

    /*
     * Keeps a live event subscription for the current owner and space while the app is in the
     * foreground, and merges its events into the exposed state. An outer coroutine loop reconnects
     * with capped exponential backoff. Inside each connection, observeEvents streams the events
     * through a channel and applies each one through the event cursor, while a side worker reruns
     * the event searches. observationVersion acts as a generation counter: work started under an
     * older value drops its results or stops.
     */
    /**
     * Returns without launching when there is no owner, client, credentials or cursor, in demo mode,
     * in the background, or while a job is still active, so two subscriptions never run at once.
     */
    private fun startEventObservation() {
        val owner = state.value.owner ?: return
        val api = client ?: return
        if (!foreground || credentials == null || state.value.demo ||
            (eventJob?.isActive == true)) return
        if (eventCursor == null) return
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val version = observationVersion
        eventJob = viewModelScope.launch {
            val failures = Ref.IntRef()
            val recoveryFailures = Ref.IntRef()
            // Ends when the scope is cancelled, the app leaves the foreground, or the generation
            // changes.
            while(isActive && foreground && version == observationVersion) {
                try {
                    ensureCredentials()
                    if(recoverEvents) recoverEventSnapshot(api, binding, version)
                    // Both channels are created fresh for each connection. With capacity 32, a full buffer
                    // ends the connection with cursor_expired rather than dropping an event.
                    val eventQueue = Channel<StreamEvent>(32)
                    // Conflated, so refresh requests made while a search runs collapse into one.
                    val refreshQueue = Channel<Unit>(Channel.CONFLATED)
                    val currentToken = token ?: throw MobileApiException("credential_expired", 401)
                    observeEvents(api, binding, version, currentToken, failures, recoveryFailures, eventQueue, refreshQueue)
                } catch(error: CancellationException) {
                    throw error
                } catch(error: Exception) {
                    // Observation has been superseded, so the loop exits without touching state.
                    if(version != observationVersion) return@launch
                    val code = readErrorCode(error)
                    // Authentication errors clear the connection, record a global failure and stop for good.
                    if(authenticationFailure(error)) {
                        clearConnection(); mutable.update { withFailure(it.copy(error=code), "global", code, (error as? MobileApiException)?.requestId) }; return@launch
                    }
                    // The first expired cursor is retried quickly with snapshot recovery
                    if(code == "cursor_expired" && recoveryFailures.element == 0) { recoverEvents = true; recoveryFailures.element = 1; delay(1000); continue }
                    // The failure is recorded under "sync", and owner_offline also marks the owner offline.
                    mutable.update { current ->
                        withFailure(current.copy(owner=if(code == "owner_offline") current.owner?.copy(online=false) else current.owner, syncError=code),
                            "sync", code, (error as? MobileApiException)?.requestId)
                    }
                    // Exponential backoff, capped at 30 seconds
                    if(code == "cursor_expired") { recoverEvents = true; recoveryFailures.element = minOf(5, recoveryFailures.element + 1); delay(minOf(30_000L, 1_000L shl (recoveryFailures.element-1))); continue }
                    // These codes end observation without any retry.
                    if(code in setOf("protocol_incompatible", "payload_too_large", "scope_denied", "requires_owner_action")) return@launch
                    // The wait doubles with each failure: 1 failure waits 1 s, 3 wait 4 s, and 5 or more
                    // wait 16 s.
                    failures.element = minOf(5, failures.element + 1); delay(minOf(30_000L, 1_000L shl (failures.element-1)))
                }
            }
        }
    }

    /*
     * Keeps the mobile screen state in a single state flow and folds pushed owner events into it. Each
     * event is first checked against the current owner, the granted scopes and the resource identity;
     * then the copy of state is rewritten in one atomic update. Events that would leave the loaded
     * pages inconsistent throw MobileApiException, either "cursor_expired" (410) to ask the caller for
     * a full resync or "protocol_incompatible" (0) for malformed or mismatched events. The navigation
     * counter, the avatar cache and the observed grant revision sit outside the flow and are changed
     * alongside it.
     */
    /**
     * Applies one owner event to the state in place. Throws [MobileApiException] when the event
     * does not match the current owner or cannot be applied without a full resync.
     */
    internal fun applyOwnerEvent(event: JsonObject) {
        // The payload, resourceRef and type keys are required; a missing key fails on the !!
        // before any state is read.
        val payload = event["payload"]!!.jsonObject
        val ref = json.decodeFromJsonElement<ResourceRef>(event["resourceRef"]!!)
        when (event["type"]!!.jsonPrimitive.content) {
            "owner.status" -> {
                val owner = json.decodeFromJsonElement<OwnerSpace>(payload)
                requireEventResource(ref, "owner", owner.ownerId)
                // A status for a different owner or space is not recoverable by resync.
                if (owner.ownerId != state.value.owner?.ownerId || owner.spaceId != state.value.owner?.spaceId) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // Capabilities are compared as sets, so reordering or duplicates alone do not
                // force a resync, while a new data epoch or an added or removed capability does.
                if (owner.dataEpoch != state.value.owner?.dataEpoch ||
                    owner.capabilities.toSet() != state.value.owner?.capabilities?.toSet()
                ) {
                    throw MobileApiException("cursor_expired", 410)
                }
                mutable.update { current -> current.copy(owner = owner) }
                return
            }
            "resource.deleted" -> {
                val kind = payload["kind"]!!.jsonPrimitive.content
                val id = payload["id"]!!.jsonPrimitive.content
                requireEventScope(
                    if (kind !in setOf("schedule", "schedule_execution")) "conversation:read" else "schedule:read",
                )
                // The identity check runs against the owning resource: deleting message m7 of
                // conversation c1 gives parent c1 and is checked as conversation c1.
                val parent = when (kind) {
                    "message" -> payload["conversationId"]!!.jsonPrimitive.content
                    "schedule_execution" -> payload["scheduleId"]!!.jsonPrimitive.content
                    else -> id
                }
                requireEventResource(
                    ref,
                    when {
                        kind == "run" -> "run"
                        kind in setOf("schedule", "schedule_execution") -> "schedule"
                        else -> "conversation"
                    },
                    parent,
                )
                // Removing a message from the open conversation is not patched locally; the loaded
                // page is discarded through a resync instead.
                if (kind == "message" && state.value.selected?.id == parent) {
                    throw MobileApiException("cursor_expired", 410)
                }
                // Navigation side effects happen before the state update, so observers of the
                // counter see it change no later than the emptied selection.
                if (kind == "conversation" && state.value.selected?.id == id) {
                    resetReadObservation()
                    navigationVersion++
                } else if (kind == "schedule" && state.value.viewedSchedule?.id == id) {
                    resetReadObservation()
                    navigationVersion++
                }
                // The else branch handles schedule_execution and any unrecognised kind, removing
                // only an execution whose scheduleId is the parent and whose id matches.
                mutable.update { current ->
                    when (kind) {
                        "schedule" -> current.copy(
                            schedules = current.schedules.filter { it.id != id },
                            viewedSchedule = current.viewedSchedule?.takeIf { it.id != id },
                            scheduleExecutions =
                                if (current.viewedSchedule?.id == id) emptyList() else current.scheduleExecutions,
                        )
                        "run" -> current.copy(
                            runs = current.runs.filter { it.runId != id },
                        )
                        "conversation" -> current.copy(
                            conversations = current.conversations.filter { it.id != id },
                            selected = current.selected?.takeIf { it.id != id },
                            messages = if (current.selected?.id == id) emptyList() else current.messages,
                            runs = current.runs.filter { it.conversationId != id },
                        )
                        "message" -> current.copy(
                            messages =
                                if (current.selected?.id == parent) {
                                    current.messages.filter { it.id != id }
                                } else {
                                    current.messages
                                },
                        )
                        else -> current.copy(
                            scheduleExecutions = current.scheduleExecutions.filter {
                                // Both keys must match, so an execution id reused under another
                                // schedule survives.
                                !(it.scheduleId == parent && it.id == id)
                            },
                        )
                    }
                }
                // Both search indexes are marked dirty for every deletion, whatever its kind.
                markConversationSearchDirty()
                markScheduleSearchDirty()
                return
            }
            "artifact.created" -> throw MobileApiException("cursor_expired", 410)
            "conversation.updated" -> {
                requireEventScope("conversation:read")
                val row = json.decodeFromJsonElement<Conversation>(payload)
                requireEventResource(ref, "conversation", row.id)
                // The payload revision must be the exact string carried on the envelope; no
                // numeric normalisation is applied here.
                if (row.revision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                mutable.update { current ->
                    val existing = current.conversations.firstOrNull { it.id == row.id }
                    var selected = current.selected
                    // Revisions are compared as BigInteger, not as strings: "10" beats "9"
                    // numerically although it sorts before it lexically. Equal revisions still
                    // replace, so a replayed event is harmless.
                    val newer = existing == null || BigInteger(row.revision) >= BigInteger(existing.revision)
                    // The list is only patched when no search query is active; with a query the
                    // displayed results are left alone. A row that no longer matches
                    // conversationSelection is dropped, and the order is pinned first, then latest
                    // activity, then id.
                    val conversations =
                        if (current.conversationQuery.isEmpty() && newer) {
                            (
                                current.conversations.filter { it.id != row.id } +
                                    if (current.conversationSelection.matches(row)) listOf(row) else emptyList()
                                ).sortedWith(
                                compareByDescending<Conversation> { it.pinned }
                                    .thenByDescending { it.updatedAt }
                                    .thenBy { it.id },
                            )
                        } else {
                            current.conversations
                        }
                    if (selected != null && selected.id == row.id &&
                        BigInteger(row.revision) >= BigInteger(selected.revision)
                    ) {
                        // The selected copy is replaced, but its read marker goes through
                        // maxSequence with the value already held rather than taking the server's
                        // alone.
                        selected = row.copy(
                            lastReadMessageSeq = maxSequence(row.lastReadMessageSeq, selected.lastReadMessageSeq),
                        )
                    }
                    current.copy(conversations = conversations, selected = selected)
                }
                markConversationSearchDirty()
                return
            }
            "message.upsert" -> {
                requireEventScope("conversation:read")
                val row = json.decodeFromJsonElement<Message>(payload)
                requireEventResource(ref, "conversation", row.conversationId)
                if (row.messageRevision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // loaded.first() is the lowest sequence because messages are always kept sorted
                // ascending. Example: with seqs 20 to 30 loaded, an unseen seq 15 forces a resync,
                // while seq 35 is simply added.
                val loaded = state.value.messages
                // A message older than the loaded page that is not already on it means the page is stale.
                if (state.value.selected?.id == row.conversationId && loaded.isNotEmpty() &&
                    loaded.none { it.messageSeq == row.messageSeq } &&
                    BigInteger(row.messageSeq) < BigInteger(loaded.first().messageSeq)
                ) {
                    throw MobileApiException("cursor_expired", 410)
                }
                mutable.update { current ->
                    val pending = reconcilePending(current.pendingMessages, listOf(row))
                    if (current.selected?.id == row.conversationId) {
                        val existing = current.messages.firstOrNull {
                            // A message is matched by sequence or by id; both must then agree, so
                            // an existing seq 5 with id "a" against an incoming seq 6 with id "a"
                            // is rejected.
                            it.messageSeq == row.messageSeq || (row.id != null && it.id == row.id)
                        }
                        if (existing != null && (existing.messageSeq != row.messageSeq || existing.id != row.id)) {
                            throw MobileApiException("protocol_incompatible", 0)
                        }
                        // An incoming revision lower than the stored one is ignored for the
                        // message list, though pending reconciliation still takes effect.
                        if (existing?.messageRevision != null &&
                            BigInteger(existing.messageRevision!!) > BigInteger(row.messageRevision!!)
                        ) {
                            return@update current.copy(pendingMessages = pending)
                        }
                        current.copy(
                            messages = (current.messages.filter { it.messageSeq != row.messageSeq } + row)
                                .sortedBy { BigInteger(it.messageSeq) },
                            pendingMessages = pending,
                        )
                    } else {
                        current.copy(pendingMessages = pending)
                    }
                }
                markConversationSearchDirty()
                return
            }
            "schedule.updated" -> {
                requireEventScope("schedule:read")
                val row = json.decodeFromJsonElement<Schedule>(payload)
                requireEventResource(ref, "schedule", row.id)
                if (row.revision != event["resourceRevision"]!!.jsonPrimitive.content) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                // The same payload is decoded a second time as a summary for the list, while the
                // full row is kept for the viewed schedule.
                val summary = json.decodeFromJsonElement<ScheduleSummary>(payload)
                mutable.update { current ->
                    val existing = current.schedules.firstOrNull { it.id == row.id }
                    val newer = existing == null || BigInteger(row.revision) >= BigInteger(existing.revision)
                    // Patched only without an active schedule query; rows failing
                    // scheduleSelection are removed and the list is ordered by name.
                    val schedules =
                        if (current.scheduleQuery.isEmpty() && newer) {
                            (
                                current.schedules.filter { it.id != row.id } +
                                    if (current.scheduleSelection.matches(summary)) listOf(summary) else emptyList()
                                ).sortedBy { it.name }
                        } else {
                            current.schedules
                        }
                    val viewed = current.viewedSchedule
                    // The viewed schedule is replaced only by an equal or higher revision of the
                    // same id.
                    val schedule =
                        if (viewed != null && viewed.id == row.id &&
                            BigInteger(row.revision) >= BigInteger(viewed.revision)
                        ) {
                            row
                        } else {
                            viewed
                        }
                    current.copy(schedules = schedules, viewedSchedule = schedule)
                }
                markScheduleSearchDirty()
                return
            }
            "schedule.execution.updated" -> {
                // Executions carry no revision check; one is stored only while its schedule is
                // viewed, replacing any entry with the same id, newest triggeredAt first and id
                // breaking ties.
                requireEventScope("schedule:read")
                val row = json.decodeFromJsonElement<ScheduleExecution>(payload)
                requireEventResource(ref, "schedule", row.scheduleId)
                mutable.update { current ->
                    if (current.viewedSchedule?.id == row.scheduleId) {
                        current.copy(
                            scheduleExecutions = (current.scheduleExecutions.filter { it.id != row.id } + row)
                                .sortedWith(compareByDescending<ScheduleExecution> { it.triggeredAt }.thenBy { it.id }),
                        )
                    } else {
                        current
                    }
                }
                return
            }
            "run.updated" -> {
                requireEventScope("conversation:read")
                validateMobileSchema("Run", payload)
                val row = json.decodeFromJsonElement<Run>(payload)
                requireEventResource(ref, "run", row.runId)
                // The envelope's runId and runEventSeq must equal the run's own id and last event
                // sequence.
                if (event["runId"]?.jsonPrimitive?.content != row.runId ||
                    event["runEventSeq"]?.jsonPrimitive?.content != row.lastRunEventSeq
                ) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                mutable.update { current ->
                    val runs = mergeRun(current.runs, row)
                    // A fresh run update for the open conversation clears a temporary sync error.
                    val recovered = runs !== current.runs &&
                        row.conversationId == current.selected?.id &&
                        current.runError == "sync_temporarily_unavailable"
                    current.copy(
                        runs = runs,
                        runError = if (recovered) null else current.runError,
                        failureTraces = if (recovered) current.failureTraces - "run" else current.failureTraces,
                    )
                }
                // Receipts are marked dirty after every run update, whether or not the list
                // changed.
                markReceiptsDirty()
                return
            }
            "permission.changed" -> {
                val change = json.decodeFromJsonElement<PermissionChange>(payload)
                if (change.deviceId != credentials?.deviceId) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                if (change.revoked) {
                    // Revocation is reported before the grant revision is considered, so even a
                    // stale revoking event ends the session.
                    throw MobileApiException("revoked", 403)
                }
                // Grants only move forward: with "7" observed, a change at "7" or "5" returns
                // without touching state, and "8" is applied.
                if (observedGrantRevision != null &&
                    BigInteger(change.grantRevision) <= BigInteger(observedGrantRevision!!)
                ) {
                    return
                }
                observedGrantRevision = change.grantRevision
                avatarCache.evictAll()
                // Applying a grant needs a loaded owner; the !! throws otherwise.
                val owner = state.value.owner!!
                // New scopes can only narrow capabilities: holding conversation:read and
                // schedule:read, a grant of schedule:read alone leaves only schedule:read, so
                // every conversation field is cleared below.
                val allowed = owner.capabilities.intersect(change.scopes.toSet()).toList()
                if (!allowed.contains("conversation:read")) {
                    resetReadObservation()
                    navigationVersion++
                }
                // State is trimmed to the granted scopes, then a full resync is forced.
                mutable.update { current ->
                    current.copy(
                        owner = current.owner!!.copy(capabilities = allowed),
                        conversations = if (allowed.contains("conversation:read")) current.conversations else emptyList(),
                        schedules = if (allowed.contains("schedule:read")) current.schedules else emptyList(),
                        messages = if (allowed.contains("conversation:read")) current.messages else emptyList(),
                        selected = if (allowed.contains("conversation:read")) current.selected else null,
                        composerDraft = if (allowed.contains("conversation:read")) current.composerDraft else "",
                        pendingMessages =
                            if (allowed.contains("conversation:read")) current.pendingMessages else emptyList(),
                        viewedSchedule = if (allowed.contains("schedule:read")) current.viewedSchedule else null,
                        scheduleExecutions =
                            if (allowed.contains("schedule:read")) current.scheduleExecutions else emptyList(),
                        runs =
                            if (allowed.contains("conversation:read")) {
                                // Runs stay visible but their capabilities are cut down to read
                                // only.
                                current.runs.map { run -> run.copy(allowedActions = emptyList()) }
                            } else {
                                emptyList()
                            },
                    )
                }
                // Even after trimming, the event always ends in a resync so that lists are
                // reloaded under the new scopes.
                throw MobileApiException("cursor_expired", 410)
            }
        }
        // Reached only by event types the when does not name, since every handled branch returns
        // or throws.
        throw MobileApiException("protocol_incompatible", 0)
    }

    /*
     * Keeps the mobile screen's state in one MutableStateFlow and checks server data before merging it
     * into that state. Runs are merged by their event sequence and receipts by operation id. Locally
     * staged user messages are kept until a matching authoritative message appears. A failed event
     * read for a section goes into a per-section backoff map and writes an error into state, and
     * clearing the failure resets both. Protocol and permission violations are thrown as
     * MobileApiException rather than stored.
     */
    companion object {
        /** Bitmaps kept in avatarCache; each avatar counts as one entry. */
        private const val AVATAR_CACHE_SIZE = 64

        private fun requireEventResource(ref: ResourceRef, expectedType: String, expectedId: String) {
            // Any mismatch in type or id counts as a protocol break, with status 0.
            if (ref.type != expectedType || ref.id != expectedId) throw MobileApiException("protocol_incompatible", 0)
        }
    }

    // The owner space must grant the given scope.
    private fun requireEventScope(scope: String) {
        // With no owner loaded, the list is empty and every scope is denied with 403.
        val capabilities = state.value.owner?.capabilities ?: emptyList()
        if (!capabilities.contains(scope)) throw MobileApiException("scope_denied", 403)
    }

    /**
     * Sequences are decimal strings compared numerically, so "10" beats "9" even though it sorts
     * lower as text. A non-numeric string throws NumberFormatException.
     */
    private fun maxSequence(left: String, right: String): String =
        if (left.toBigInteger() > right.toBigInteger()) left else right

    /**
     * A list is restricted when a query is set or the selection differs from a default
     * MobileListSelection.
     */
    private fun conversationListRestricted(): Boolean = mutable.value.let {
        it.conversationQuery.isNotEmpty() ||
            it.conversationSelection != MobileListSelection()
    }

    private fun scheduleListRestricted(): Boolean = mutable.value.let {
        it.scheduleQuery.isNotEmpty() ||
            it.scheduleSelection != MobileListSelection()
    }

    /**
     * Replaces the row with the same runId and keeps the list sorted newest sequence first, with
     * ties ordered by runId. For example, if the stored row has seq 5 and the incoming row has seq
     * 5, the list comes back unchanged.
     */
    private fun mergeRun(rows: List<Run>, row: Run): List<Run> {
        val current = rows.firstOrNull { it.runId == row.runId }
        if (
            current != null &&
            (current.conversationId != row.conversationId || current.runtimeId != row.runtimeId)
        ) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // Stale or equal sequences are ignored before the terminal-status check, so an old row
        // never triggers that error.
        if (current != null && current.lastRunEventSeq.toBigInteger() >= row.lastRunEventSeq.toBigInteger()) return rows
        // A run in a terminal status may not change its status any more.
        if (current?.status in setOf("succeeded", "failed", "cancelled", "timed_out") && row.status != current?.status) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        return (rows.filterNot { it.runId == row.runId } + row)
            .sortedWith(compareByDescending<Run> { it.lastRunEventSeq.toBigInteger() }.thenBy { it.runId })
    }

    private fun mergeReceipts(incoming: List<OperationReceipt>, current: List<OperationReceipt>): List<OperationReceipt> {
        // Incoming receipts must all belong to this device and carry unique operation ids.
        val identity = credentials?.deviceId
        // With no credentials the identity is null, so any incoming receipt with a non-null
        // deviceId is rejected.
        if (incoming.any { it.deviceId != identity } || incoming.distinctBy { it.operationId }.size != incoming.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        // An incoming receipt overrides a stored one with the same operationId. The result is
        // ordered by createdAt, newest first.
        return (incoming + current.filterNot { stored -> incoming.any { it.operationId == stored.operationId } })
            .sortedByDescending { it.createdAt }
    }

    internal fun stagePendingMessage(conversationId: String, text: String): PendingUserMessage {
        // The highest loaded messageSeq for this conversation, or "0" if there is none. Only later
        // messages can count as this message's echo.
        val afterSeq = mutable.value.messages
            .filter { it.conversationId == conversationId }
            .maxOfOrNull { it.messageSeq.toBigInteger() }
            ?.toString()
            ?: "0"
        val message = PendingUserMessage(UUID.randomUUID().toString(), conversationId, afterSeq, text, Instant.now().toString(), "sending")
        mutable.update { state ->
            state.copy(
                pendingMessages = state.pendingMessages
                    .plus(message),
            )
        }
        return message
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    internal fun markPendingMessage(id: String, delivery: String) = mutable.update { state ->
        state.copy(
            pendingMessages = state.pendingMessages.map { message ->
                if (message.id == id) message.copy(delivery = delivery) else message
            },
        )
    }

    fun restorePendingMessage(id: String) {
        val message = mutable.value.pendingMessages.firstOrNull { it.id == id } ?: return
        // Only a failed message in the currently selected conversation can be restored. Its text
        // returns to the composer and it leaves the pending list.
        if (message.delivery != "failed") return
        if (mutable.value.selected?.id != message.conversationId) return
        mutable.update { state ->
            state.copy(
                composerDraft = message.text,
                pendingMessages = state.pendingMessages.filterNot { it.id == id },
            )
        }
    }

    // Drops pending messages that already appear among the authoritative messages.
    private fun reconcilePending(
        current: List<PendingUserMessage>,
        loaded: List<Message>,
    ): List<PendingUserMessage> = current.filterNot { pending ->
        loaded.any { message ->
            message.conversationId == pending.conversationId &&
                message.kind == "user" &&
                message.visibleToUser &&
                message.content == pending.text &&
                runCatching {
                    // If either sequence fails to parse, the pair counts as no match and the
                    // pending message stays. For example, with afterSeq "4", a visible user
                    // message with seq 5 and the same text removes it.
                    message.messageSeq.toBigInteger() > pending.afterMessageSeq.toBigInteger()
                }.getOrDefault(false)
        }
    }

    private fun markReceiptsDirty() {
        receiptsDirty = true
        receiptsDirtyRevision += 1
    }

    private fun markConversationSearchDirty() {
        // Marked dirty only while the list is filtered or a conversation retry is pending.
        // Otherwise the flag is cleared and the revision stays unchanged.
        val active = conversationListRestricted() ||
            eventReadRetries.containsKey("conversation")
        conversationSearchDirty = active
        if (active) conversationSearchDirtyRevision += 1
    }

    private fun markScheduleSearchDirty() {
        val active = scheduleListRestricted() ||
            eventReadRetries.containsKey("schedule")
        scheduleSearchDirty = active
        if (active) scheduleSearchDirtyRevision += 1
    }

    /**
     * Returns the later of the fallback and the section's scheduled retry time.
     */
    private fun nextEventReadRetryAt(section: String, fallback: Long): Long =
        maxOf(fallback, eventReadRetries[section]?.retryAtElapsedMs ?: fallback)

    private fun eventReadFailure(section: String, thrown: Exception): Long {
        val code = readErrorCode(thrown)
        // Authentication failures and these codes are rethrown, since retrying cannot help. No
        // backoff is recorded for them.
        val fatal = authenticationFailure(thrown) || code in setOf(
            "protocol_incompatible",
            "payload_too_large",
            "scope_denied",
            "requires_owner_action",
        )
        if (fatal) throw thrown
        val now = SystemClock.elapsedRealtime()
        // Exponential backoff, capped at 30 seconds.
        val failures = (eventReadRetries[section]?.failures ?: 0).plus(1).coerceAtMost(6)
        // Failures are capped at 6, giving delays of 1, 2, 4, 8 and 16 s. The sixth failure
        // computes 32 s, which is clamped to 30 s. For example, the third failure in a row gives
        // 1000 shl 2 = 4000 ms.
        val delayMs = (1_000L shl (failures - 1)).coerceAtMost(30_000L)
        val retryAt = now + delayMs
        eventReadRetries[section] = EventReadRetry(failures, retryAt)
        val requestId = (thrown as? MobileApiException)?.requestId
        mutable.update {
            // Only "operations" and "conversation" have their own error fields. Every other
            // section shares scheduleError.
            when (section) {
                "operations" -> it.copy(operationsError = code)
                "conversation" -> it.copy(conversationError = code)
                else -> it.copy(scheduleError = code)
            }.withFailure(section, code, requestId)
        }
        return retryAt
    }

    private fun clearEventReadFailure(section: String) {
        // Dropping the entry resets backoff, so the next failure waits 1 s again. The section's
        // failure trace is removed too.
        eventReadRetries.remove(section)
        mutable.update {
            when (section) {
                "operations" -> it.copy(operationsError = null, failureTraces = it.failureTraces - section)
                "conversation" -> it.copy(conversationError = null, failureTraces = it.failureTraces - section)
                else -> it.copy(scheduleError = null, failureTraces = it.failureTraces - section)
            }
        }
    }

    /*
     * Keeps the mobile client's list views current by re-reading operation receipts, conversation
     * pages and schedule pages that were marked dirty. Each kind has a dirty flag and a revision
     * counter, which lets a fetch tell whether the list was marked dirty again while it ran. Results
     * go into a shared MutableStateFlow through compare-and-set loops. Per-kind retry times come from
     * the event-read helpers. An observation version lets any stale pass give up.
     */
    // Re-reads operation receipts, conversations and schedules that are marked dirty and records
    // failures. Returns the earliest time another refresh is due, or null when none is due or the
    // observation changed meanwhile.
    internal suspend fun refreshEventSearches(
        api: MobileControlClient,
        b: OwnerBinding,
        version: Int,
    ): Long? {
        var nextAt: Long? = null
        // Keeps the earliest requested time. For example, calls with 500, then 300, then 800 leave
        // nextAt at 300.
        fun refreshAt(at: Long) {
            nextAt = nextAt?.let { minOf(it, at) } ?: at
        }

        val now = SystemClock.elapsedRealtime()
        if (receiptsDirty) {
            // The read waits for both the throttle and any retry backoff. For example,
            // lastReceiptRefreshAt 10000, an interval of 5000 and a retry time of 12000 give a
            // retryAt of 15000, so at now 13000 the read is only scheduled.
            val retryAt = maxOf(lastReceiptRefreshAt + receiptRefreshIntervalMs, nextEventReadRetryAt("operations", now))
            if (now < retryAt) {
                refreshAt(retryAt)
            } else {
                // The revision is captured before fetching so a later comparison can detect a
                // re-mark that happened during the read.
                val requestedRevision = receiptsDirtyRevision
                try {
                    val rows = readEventPages(api, b, "operations", "OperationReceiptPage")
                        .map { json.decodeFromJsonElement<OperationReceipt>(it) }
                    if (version != observationVersion) return null
                    // Each row's deviceId must equal credentials?.deviceId, and no operationId may
                    // repeat. Otherwise the page is treated as a protocol_incompatible failure and
                    // goes through the retry path.
                    if (rows.any { it.deviceId != credentials?.deviceId } || rows.distinctBy { it.operationId }.size != rows.size)
                        throw MobileApiException("protocol_incompatible", 0)
                    // The loop retries until no other writer replaced the state between the read
                    // and the write, so concurrent updates are not overwritten.
                    while (true) {
                        val current = mutable.value
                        val next = current.copy(
                            operations = mergeReceipts(rows, current.operations),
                            operationsError = null,
                            failureTraces = current.failureTraces - "operations",
                        )
                        if (mutable.compareAndSet(current, next)) break
                    }
                    clearEventReadFailure("operations")
                    lastReceiptRefreshAt = SystemClock.elapsedRealtime()
                    // If the list was re-marked while fetching, the flag stays set and another
                    // read is scheduled one interval after this one.
                    if (requestedRevision == receiptsDirtyRevision) receiptsDirty = false
                    else refreshAt(lastReceiptRefreshAt + receiptRefreshIntervalMs)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than recorded as a read failure.
                    throw error
                } catch (error: Exception) {
                    // The value returned for the failure is used as the time of the next attempt.
                    refreshAt(eventReadFailure("operations", error))
                }
            }
        }
        if (conversationSearchDirty) {
            val query = state.value.conversationQuery
            val selection = state.value.conversationSelection
            // When the conversation list is not restricted and no retry is pending, the flag is
            // cleared without any network read.
            if (!conversationListRestricted() && "conversation" !in eventReadRetries) {
                conversationSearchDirty = false
            } else {
            val requestedRevision = conversationSearchDirtyRevision
            val retryNow = SystemClock.elapsedRealtime()
            val retryAt = nextEventReadRetryAt("conversation", retryNow)
            if (retryNow < retryAt) {
                refreshAt(retryAt)
            } else {
            try {
                val page = json.decodeFromJsonElement<ConversationPage>(
                    listPage(false, query, selection = selection, api = api, owner = b)
                )
                if (version != observationVersion) return null
                // The user changed the query or selection during the fetch. The page is discarded,
                // the flag stays set and an immediate refresh is requested.
                if (state.value.conversationQuery != query || state.value.conversationSelection != selection) {
                    refreshAt(SystemClock.elapsedRealtime())
                } else {
                // The decoded page is encoded back to JSON because applyListPage and
                // persistListPage take a JSON element. The false argument selects the conversation
                // list.
                applyListPage(false, json.encodeToJsonElement(ConversationPage.serializer(), page), query, selection)
                persistListPage(false, json.encodeToJsonElement(ConversationPage.serializer(), page), query, selection)
                // The version is checked again after applying and persisting, before the failure is
                // cleared.
                if (version != observationVersion) return null
                clearEventReadFailure("conversation")
                if (requestedRevision == conversationSearchDirtyRevision) {
                    conversationSearchDirty = false
                } else {
                    refreshAt(SystemClock.elapsedRealtime())
                }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                refreshAt(eventReadFailure("conversation", error))
            }
            }
            }
        }
        if (scheduleSearchDirty) {
            val query = state.value.scheduleQuery
            val selection = state.value.scheduleSelection
            // This mirrors the conversation branch, with true selecting the schedule list in
            // listPage, applyListPage and persistListPage.
            if (!scheduleListRestricted() && "schedule" !in eventReadRetries) {
                scheduleSearchDirty = false
            } else {
            val requestedRevision = scheduleSearchDirtyRevision
            val retryNow = SystemClock.elapsedRealtime()
            val retryAt = nextEventReadRetryAt("schedule", retryNow)
            if (retryNow < retryAt) {
                refreshAt(retryAt)
            } else {
            try {
                val page = json.decodeFromJsonElement<ScheduleSummaryPage>(
                    listPage(true, query, selection = selection, api = api, owner = b)
                )
                if (version != observationVersion) return null
                // A stale schedule query or selection discards the page and asks for an immediate
                // refresh.
                if (state.value.scheduleQuery != query || state.value.scheduleSelection != selection) {
                    refreshAt(SystemClock.elapsedRealtime())
                } else {
                applyListPage(true, json.encodeToJsonElement(ScheduleSummaryPage.serializer(), page), query, selection)
                persistListPage(true, json.encodeToJsonElement(ScheduleSummaryPage.serializer(), page), query, selection)
                if (version != observationVersion) return null
                clearEventReadFailure("schedule")
                if (requestedRevision == scheduleSearchDirtyRevision) scheduleSearchDirty = false
                else refreshAt(SystemClock.elapsedRealtime())
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                refreshAt(eventReadFailure("schedule", error))
            }
            }
            }
        }
        // The result is null when nothing was scheduled, and otherwise the earliest due time in
        // elapsedRealtime milliseconds.
        return nextAt
    }

    /*
     * Rebuilds the mobile UI state from the server and holds it in a single MutableStateFlow that the
     * UI reads through state. recoverEventSnapshot reads a bootstrap, pages through a snapshot and
     * checks every reply for consistency, throwing MobileApiException("protocol_incompatible", 0) on
     * any mismatch. It then merges the result into state, keeping the open conversation and schedule
     * views when the snapshot still contains them. observationVersion is rechecked after each
     * suspension so a superseded recovery returns without writing, and navigationVersion is bumped
     * whenever the open views are dropped so that pending detail reads discard their results.
     */
    /**
     * The version argument is the observationVersion that was current when this recovery started.
     * Any request or validation failure propagates to the caller, leaving state and the event
     * fields untouched.
     */
    private suspend fun recoverEventSnapshot(api: MobileControlClient, b: OwnerBinding, version: Int) {
        val bootstrapValue = call { recoverEventSnapshotBootstrap(api, b) }
        validateMobileSchema("Bootstrap", bootstrapValue)
        val bootstrap = json.decodeFromJsonElement(Bootstrap.serializer(), bootstrapValue)
        // The bootstrap must match the binding's owner and space and agree with itself on the
        // epoch. The protocol must be 1.x with no leading zero: "mobile-control/1.12" passes,
        // while "mobile-control/1.01" and "mobile-control/2.0" are rejected.
        if (bootstrap.ownerSpace.ownerId != b.ownerId || bootstrap.ownerSpace.spaceId != b.spaceId ||
            bootstrap.dataEpoch != bootstrap.ownerSpace.dataEpoch ||
            !Regex("^mobile-control/1\\.(0|[1-9][0-9]*)$").matches(bootstrap.protocolVersion))
            throw MobileApiException("protocol_incompatible", 0)
        // Refuse a grant revision older than the one already observed.
        observedGrantRevision?.let { if (BigInteger(bootstrap.grantRevision) < BigInteger(it)) throw MobileApiException("protocol_incompatible", 0) }
        // Only capabilities granted both globally and for the owner space are kept, in bootstrap
        // order. For example, [a, b, c] intersected with [b, c, d] gives [b, c].
        val capabilities = bootstrap.capabilities.intersect(bootstrap.ownerSpace.capabilities.toSet()).toList()
        var cursor: String? = null
        var anchor: String? = null
        var snapshotRevision: String? = null
        val conversations = mutableListOf<Conversation>()
        val schedules = mutableListOf<Schedule>()
        val runs = mutableListOf<Run>()
        val seen = mutableSetOf<String>()
        // Pages are fetched until nextCursor is null. The first page fixes the snapshot cursor and
        // revision that every later page must repeat.
        do {
            val raw = call { recoverEventSnapshotPage(api, b, cursor) }
            validateMobileSchema("Snapshot", raw)
            val snapshot = json.decodeFromJsonElement(Snapshot.serializer(), raw)
            // Every page after the first must belong to the same snapshot.
            if (snapshot.dataEpoch != bootstrap.dataEpoch || anchor != null &&
                (snapshot.snapshotCursor != anchor || snapshot.snapshotRevision != snapshotRevision))
                throw MobileApiException("protocol_incompatible", 0)
            val count = snapshot.conversations.size + snapshot.schedules.size + snapshot.runs.size
            // Each page carries 1 to 100 items. An empty page is allowed only as the last one, so
            // a snapshot with no items at all is valid.
            if (count > maxSnapshotItems || count == 0 && snapshot.nextCursor != null) throw MobileApiException("protocol_incompatible", 0)
            anchor = snapshot.snapshotCursor
            snapshotRevision = snapshot.snapshotRevision
            conversations += snapshot.conversations
            schedules += snapshot.schedules
            runs += snapshot.runs
            cursor = snapshot.nextCursor
            // A cursor that was already returned is rejected, so a cycle of cursors cannot keep
            // this loop running forever.
            if (cursor != null && !seen.add(cursor)) throw MobileApiException("protocol_incompatible", 0)
        } while (cursor != null)
        // Ids must be unique across all pages combined. Data is rejected if it needs a read
        // capability that the intersected set lacks.
        if (conversations.distinctBy { it.id }.size != conversations.size ||
            schedules.distinctBy { it.id }.size != schedules.size ||
            runs.distinctBy { it.runId }.size != runs.size ||
            !capabilities.contains("conversation:read") && (conversations.isNotEmpty() || runs.isNotEmpty()) ||
            !capabilities.contains("schedule:read") && schedules.isNotEmpty())
            throw MobileApiException("protocol_incompatible", 0)
        // This waits until no busy operation is running, then drops the result if a newer recovery
        // has started.
        state.first { !it.busy }
        if (version != observationVersion) return
        // The epoch also counts as changed when no owner is loaded yet, because null never equals
        // the bootstrap epoch.
        val epochChanged = bootstrap.dataEpoch != state.value.owner?.dataEpoch
        if (epochChanged) { resetReadObservation(); navigationVersion++; previewCandidate = null }
        val selectedId = state.value.selected?.id
        val viewedScheduleId = state.value.viewedSchedule?.id
        val selectedVersion = navigationVersion
        // Open views are resolved against the fresh snapshot, so a surviving selection is replaced
        // by its current copy.
        val selected = selectedId?.let { id -> conversations.firstOrNull { it.id == id } }
        val viewed = viewedScheduleId?.let { id -> schedules.firstOrNull { it.id == id } }
        // Drop the open detail views that the snapshot no longer contains.
        if (selectedId != null && selected == null || viewedScheduleId != null && viewed == null) {
            resetReadObservation(); navigationVersion++
        }
        mutable.update { current ->
            val conversationSelection = if (epochChanged) MobileListSelection() else current.conversationSelection
            val scheduleSelection = if (epochChanged) MobileListSelection() else current.scheduleSelection
            current.copy(
                owner = bootstrap.ownerSpace.copy(capabilities = capabilities),
                conversations = when {
                    !capabilities.contains("conversation:read") -> emptyList()
                    // With no search query, the filtered snapshot replaces the list. While a query
                    // is active the old search results are kept, unless the epoch changed, and the
                    // search is marked dirty further below.
                    current.conversationQuery.isEmpty() -> conversations.filter { conversationSelection.matches(it) }
                    epochChanged -> emptyList()
                    else -> current.conversations
                },
                schedules = when {
                    !capabilities.contains("schedule:read") -> emptyList()
                    // A Schedule is converted to a ScheduleSummary by encoding and then decoding
                    // it. Because unknown keys are refused, this succeeds only while every
                    // Schedule field also exists in ScheduleSummary.
                    current.scheduleQuery.isEmpty() -> schedules.map {
                        json.decodeFromJsonElement(ScheduleSummary.serializer(), json.encodeToJsonElement(Schedule.serializer(), it))
                    }.filter { scheduleSelection.matches(it) }
                    epochChanged -> emptyList()
                    else -> current.schedules
                },
                messages = if (selected != null && !epochChanged) current.messages else emptyList(),
                selected = selected,
                selectedSchedule = if (epochChanged) null else current.selectedSchedule,
                preview = if (epochChanged) null else current.preview,
                conversationError = if (capabilities.contains("conversation:read")) null else "requires_owner_action",
                scheduleError = if (capabilities.contains("schedule:read")) null else "requires_owner_action",
                conversationSelection = conversationSelection,
                scheduleSelection = scheduleSelection,
                projects = emptyList(),
                viewedSchedule = viewed,
                scheduleExecutions = if (viewed != null && !epochChanged) current.scheduleExecutions else emptyList(),
                historyCursor = if (viewed != null && !epochChanged) current.historyCursor else null,
                historySnapshotRevision = if (viewed != null && !epochChanged) current.historySnapshotRevision else null,
                hasOlderMessages = selected != null && !epochChanged && current.hasOlderMessages,
                messageCursor = if (selected != null && !epochChanged) current.messageCursor else null,
                messageSnapshotRevision = if (selected != null && !epochChanged) current.messageSnapshotRevision else null,
                runs = runs,
                runError = null,
                failureTraces = if (epochChanged) emptyMap() else current.failureTraces - setOf("conversation", "schedule", "run"),
            )
        }
        // Messages are reloaded only if the selection survived and no navigation happened between
        // the capture of selectedVersion and this call.
        if (selectedId != null && selected != null && selectedVersion == navigationVersion) {
            val raw = call { recoverEventSnapshotMessages(api, b, selectedId) }
            validateMobileSchema("MessagePage", raw)
            val page = json.decodeFromJsonElement(MessagePage.serializer(), raw)
            validateMessagePage(selectedId, page)
            // Both counters are rechecked because the user may have navigated, or a new recovery
            // may have begun, while the request was suspended.
            if (version == observationVersion && selectedVersion == navigationVersion) {
                mutable.update {
                    it.copy(messages = page.items, hasOlderMessages = page.hasMoreBefore, messageCursor = page.snapshotCursor,
                        messageSnapshotRevision = page.snapshotRevision, messageError = null)
                }
            }
        }
        if (viewedScheduleId != null && viewed != null && selectedVersion == navigationVersion) {
            val raw = call { recoverEventSnapshotExecutions(api, b, viewedScheduleId) }
            validateMobileSchema("ScheduleExecutionPage", raw)
            val page = json.decodeFromJsonElement(ScheduleExecutionPage.serializer(), raw)
            // Every execution must belong to the viewed schedule, and execution ids must be
            // unique.
            if (page.items.any { it.scheduleId != viewedScheduleId } || page.items.distinctBy { it.id }.size != page.items.size)
                throw MobileApiException("protocol_incompatible", 0)
            if (version == observationVersion && selectedVersion == navigationVersion) {
                mutable.update {
                    it.copy(scheduleExecutions = page.items, historyCursor = page.nextCursor,
                        historySnapshotRevision = page.snapshotRevision, historyError = null)
                }
            }
        }
        val runtimes = readRuntimes(api, b)
        // When readSection yields null, its callback has already stored projectError and a failure
        // trace, and that error is kept in the final update below.
        val projects = readSection({ code, requestId ->
            mutable.update { it.copy(projectError = code).withFailure("project", code, requestId) }
        }) { readProjects(api, b) }
        // Policies are fetched only when some write capability is held; otherwise the list is
        // empty.
        val policies = if (capabilities.any {
                setOf("conversation:create", "conversation:advance", "schedule:manage", "schedule:trigger").contains(it)
            }) readPolicies(api, b) else emptyList()
        val receipts = readEventPages(api, b, "operations", "OperationReceiptPage").map { json.decodeFromJsonElement(OperationReceipt.serializer(), it) }
        state.first { !it.busy }
        if (version != observationVersion) return
        // Every receipt must carry this device's id and a distinct operationId. If credentials are
        // null, any receipt fails the check.
        if (receipts.any { it.deviceId != credentials?.deviceId } || receipts.distinctBy { it.operationId }.size != receipts.size) throw MobileApiException("protocol_incompatible", 0)
        mutable.update { current ->
            current.copy(runtimes = runtimes, policies = policies,
                operations = mergeReceipts(receipts, if (epochChanged) emptyList() else current.operations),
                operationsError = null,
                projects = projects ?: emptyList(),
                projectError = if (projects != null) null else current.projectError,
                failureTraces = current.failureTraces - "operations")
        }
        // A restricted list that is readable is flagged for a fresh search, and its revision
        // counter is bumped so a search already in flight can be recognised as stale.
        conversationSearchDirty = conversationListRestricted() && capabilities.contains("conversation:read")
        scheduleSearchDirty = scheduleListRestricted() && capabilities.contains("schedule:read")
        if (conversationSearchDirty) conversationSearchDirtyRevision++
        if (scheduleSearchDirty) scheduleSearchDirtyRevision++
        lastReceiptRefreshAt = SystemClock.elapsedRealtime()
        // Event reading restarts at the new epoch, anchored to the snapshot cursor of this
        // recovery.
        eventCursor = EventCursor(bootstrap.dataEpoch); eventAnchor = anchor; recoverEvents = false
        // The grant floor is raised only after the whole recovery has succeeded, so a failed pass
        // never tightens the revision check.
        observedGrantRevision = bootstrap.grantRevision
        receiptsDirty = false; receiptsDirtyRevision++
    }

    /*
     * Keeps the screen state in a MutableStateFlow that is exposed read-only as state, and reads owner
     * data through MobileControlClient on the IO dispatcher. Responses are checked against named
     * schemas, and exceptions are turned into string error codes. Before an async request, the code
     * records the generation, the client and the credentials. The result is applied only if all three
     * still match afterwards. Cache keys combine the endpoint, owner, space, device and grant
     * revision.
     */
    private fun recoverEventSnapshotBootstrap(api: MobileControlClient, binding: OwnerBinding): JsonElement = api.read(binding, listOf("bootstrap"))
    /**
     * A null cursor sends an empty query map rather than a cursor entry.
     */
    private fun recoverEventSnapshotPage(api: MobileControlClient, binding: OwnerBinding, pageCursor: String?): JsonElement = api.read(binding, listOf("snapshots"), pageCursor?.let { mapOf("cursor" to it) } ?: emptyMap())
    private fun recoverEventSnapshotMessages(api: MobileControlClient, binding: OwnerBinding, selectedId: String): JsonElement = api.read(binding, listOf("conversations", selectedId, "messages"))
    private fun recoverEventSnapshotExecutions(api: MobileControlClient, binding: OwnerBinding, scheduleId: String): JsonElement = api.read(binding, listOf("schedules", scheduleId, "executions"))

    /**
     * Follows nextCursor until it is null and concatenates every page's items. For example, pages
     * returning cursors "a", "b", then null make three requests. Throws protocol_incompatible with
     * status 0 if the revision changes between pages, or if a continuing page is empty or repeats
     * a cursor.
     */
    private suspend fun readEventPages(api: MobileControlClient, binding: OwnerBinding, kind: String, itemSchema: String): List<JsonElement> {
        val items = mutableListOf<JsonElement>()
        var cursor: String? = null
        // Remembers every cursor already followed, so a server that cycles cursors fails instead
        // of looping forever.
        val seen = mutableSetOf<String>()
        var revision: String? = null
        do {
            val page = call { api.read(binding, listOf(kind), cursor?.let { mapOf("cursor" to it) } ?: emptyMap()) }
            validateMobileSchema(itemSchema, page)
            val body = page.jsonObject
            // A JSON null cursor gives null here, which ends the loop.
            val next = body["nextCursor"]!!.jsonPrimitive.contentOrNull
            val pageRevision = body["snapshotRevision"]!!.jsonPrimitive.content
            // All pages must come from the same snapshot revision.
            if (revision != null && pageRevision != revision) throw MobileApiException("protocol_incompatible", 0)
            revision = pageRevision
            val pageItems = body["items"]!!.jsonArray
            // A page that continues must carry items and a cursor not seen before.
            if (next != null && (pageItems.isEmpty() || !seen.add(next))) throw MobileApiException("protocol_incompatible", 0)
            items.addAll(pageItems)
            cursor = next
        } while (cursor != null)
        return items
    }

    /**
     * Wipes the cached owner, its lists and detail views and closes the editors. Because
     * observedGrantRevision is cleared, the next cacheIdentity falls back to the credentials' revision.
     */
    private fun clearCachedOwnerPresentation() {
        preferences.clearLastOwnerContext()
        observedGrantRevision = null
        mutable.update {
            it.copy(
                owner = null,
                ownerCacheOnly = false,
                conversations = emptyList(),
                schedules = emptyList(),
                selected = null,
                creationVisible = false,
                selectedSchedule = null,
                scheduleExecutions = emptyList(),
                viewedSchedule = null,
            )
        }
    }

    internal suspend fun readCurrentDeviceLabel() {
        // Returns silently when there is no client or no device id.
        val api = client ?: return
        val expectedDeviceId = credentials?.deviceId ?: return
        val version = generation
        try {
            val value = call { api.currentDevice() }
            validateMobileSchema("DeviceGrant", value)
            val grant = json.decodeFromJsonElement<DeviceGrant>(value)
            // Drops the result if the connection changed during the request, or if the grant is
            // for another device or is revoked.
            if (version == generation && client === api && credentials?.deviceId == expectedDeviceId &&
                grant.deviceId == expectedDeviceId && !grant.revoked
            ) {
                preferences.setDeviceLabel(grant.deviceLabel)
                mutable.update { it.copy(deviceLabel = grant.deviceLabel) }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Other failures are ignored. Only an authentication failure for the same generation
            // and client clears the connection.
            if (authenticationFailure(error) && version == generation && client === api) clearConnection()
        }
    }

    fun renameComputer(value: String) {
        val ownerId = state.value.owner?.ownerId ?: return
        // Trims, then keeps at most 80 characters, so "  Desk  " becomes "Desk". Does nothing when
        // no owner is selected.
        val name = value.trim().take(80)
        preferences.renameComputer(ownerId, name)
        mutable.update { it.copy(computerLabel = name) }
    }

    fun language(value: String) {
        preferences.setLanguage(value)
        mutable.update { it.copy(language = value) }
    }

    fun appearance(value: String) {
        preferences.setAppearance(value)
        mutable.update { it.copy(appearance = value) }
    }

    fun dismissError() {
        // Also drops the "global" entry from failureTraces, alongside the visible error.
        mutable.update { it.copy(error = null, failureTraces = it.failureTraces - "global") }
    }

    internal fun binding(): OwnerBinding {
        // With no owner in state, requests fail as owner_offline with status 0.
        val owner = state.value.owner ?: throw MobileApiException("owner_offline", 0)
        return OwnerBinding(owner.ownerId, owner.spaceId)
    }

    /**
     * Runs the blocking client call on Dispatchers.IO; the block itself cannot suspend.
     */
    internal suspend fun <T> call(block: () -> T): T = withContext(Dispatchers.IO) { block() }
    /**
     * Uses an API exception's own code first. Otherwise serialization errors map to
     * protocol_incompatible, argument errors to invalid_input, and everything else to
     * owner_offline.
     */
    internal fun errorCode(e: Exception): String = (e as? MobileApiException)?.code ?: when (e) {
        is SerializationException -> "protocol_incompatible"
        is IllegalArgumentException -> "invalid_input"
        else -> "owner_offline"
    }

    /**
     * Softens two server answers for reads. For example, requires_owner_action with status 503
     * becomes sync_temporarily_unavailable, while the same code with 403 is kept.
     */
    private fun readErrorCode(e: Exception): String = when {
        errorCode(e) == "requires_owner_action" && (e as? MobileApiException)?.status in 500..599 ->
            "sync_temporarily_unavailable"
        errorCode(e) == "revision_conflict" && (e as? MobileApiException)?.status == 409 ->
            "sync_temporarily_unavailable"
        else -> errorCode(e)
    }

    /**
     * Any 401 status counts as an authentication failure, whatever its code.
     */
    internal fun authenticationFailure(e: Exception): Boolean = errorCode(e) in setOf(
        "revoked",
        "refresh_reused",
        "credential_expired",
    ) || (e as? MobileApiException)?.status == 401

    /**
     * Returns null when credentials, the device id or a grant revision is missing, or when
     * building the namespace or page key throws.
     */
    private fun cacheIdentity(
        owner: OwnerSpace,
        schedules: Boolean,
        query: String,
        selection: MobileListSelection,
        requestedCursor: String? = null,
    ): Pair<String, MobileCachePageKey>? {
        credentials ?: return null
        val deviceId = credentials?.deviceId ?: return null
        val observedRevision = observedGrantRevision ?: credentials?.grantRevision ?: return null
        return runCatching {
            val namespace = localCache.namespace(
                endpoint = preferences.endpoint,
                ownerId = owner.ownerId,
                spaceId = owner.spaceId,
                deviceId = deviceId,
                grantRevision = observedRevision,
            )
            namespace to localCache.pageKey(
                namespace = namespace,
                dataEpoch = owner.dataEpoch,
                section = if (schedules) "schedules" else "conversations",
                resourceId = query,
                selection = selection.arguments(schedules).toSortedMap().map { (name, item) ->
                    name to item.toString()
                },
                cursor = requestedCursor,
            )
        }.getOrNull()
    }

    /*
     * Caches list pages and builds cache keys for the mobile screens, which share one MobileState
     * flow. persistListPage checks that a server page has a snapshotRevision and then writes it under
     * the current owner's cache identity. restoreCachedListPage reads a page back and applies it only
     * if the owner space has not changed during the read. Missing identity data gives false or null
     * rather than an error. Cache errors set the "cache_unavailable" notice, and cancellation is
     * always rethrown.
     */
    /**
     * Returns true only when a cached page for the unchanged owner space was applied; a missing
     * owner, identity or page returns false.
     */
    internal suspend fun restoreCachedListPage(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection,
        requestedCursor: String? = null,
        append: Boolean = false,
    ): Boolean {
        // Records the cache failure.
        fun markUnavailable(): Boolean {
            mutable.update { state -> state.copy(cacheNotice = "cache_unavailable") }
            return false
        }
        // The owner is captured before the suspending read so it can be compared once the read
        // returns.
        val owner = state.value.owner ?: return false
        val (namespace, key) = cacheIdentity(
            owner,
            schedules,
            query,
            selection,
            requestedCursor,
        ) ?: return false
        val cached = try {
            localCache.readPage(namespace, key)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return markUnavailable()
        }
        try {
            if (cached == null) return false
            // The owner space may have changed while the page was being read.
            val current = state.value.owner ?: return false
            // A change in ownerId, spaceId or dataEpoch means the page belongs to another space or
            // an older epoch, so it is dropped.
            if (
                current.ownerId != owner.ownerId ||
                current.spaceId != owner.spaceId ||
                current.dataEpoch != owner.dataEpoch
            ) {
                return false
            }
            // An exception while applying the page is handled like a read failure.
            applyListPage(schedules, cached.payload, query, selection, append)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return markUnavailable()
        }
    }

    /**
     * Returns true only after a page is written; a missing owner, identity or grant revision
     * returns false without changing the status.
     */
    private suspend fun persistListPage(
        schedules: Boolean,
        response: JsonElement,
        query: String,
        selection: MobileListSelection,
        requestedCursor: String? = null,
    ): Boolean {
        val owner = state.value.owner ?: return false
        val (namespace, key) = cacheIdentity(
            owner,
            schedules,
            query,
            selection,
            requestedCursor,
        ) ?: return false
        // These checks sit outside the try, so a malformed page reaches the caller as a
        // MobileApiException with code 0 instead of a cache status.
        val page = response as? JsonObject
            ?: throw MobileApiException("protocol_incompatible", 0)
        val snapshotRevision = page["snapshotRevision"]?.jsonPrimitive?.contentOrNull
            ?: throw MobileApiException("protocol_incompatible", 0)
        // For example, {"snapshotRevision":"r7"} is stored with cursor "r7" and a null nextCursor.
        val snapshotCursor = page["snapshotCursor"]?.jsonPrimitive?.contentOrNull ?: snapshotRevision
        // An explicit JSON null and a missing key both give a null nextCursor.
        val nextCursor = page["nextCursor"]?.takeUnless { it == JsonNull }?.jsonPrimitive?.contentOrNull
        try {
            val grantRevision = observedGrantRevision ?: credentials?.grantRevision ?: return false
            val now = System.currentTimeMillis()
            localCache.writePage(
                namespace = namespace,
                grantRevision = grantRevision,
                pageKey = key,
                payload = response,
                snapshotRevision = snapshotRevision,
                snapshotCursor = snapshotCursor,
                nextCursor = nextCursor,
                nowMillis = now,
            )
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutable.update { state -> state.copy(cacheNotice = "cache_unavailable") }
            return false
        }
    }

    /**
     * Returns null when the device id or grant revision is missing, or when building the namespace
     * or key throws.
     */
    private fun detailCacheIdentity(
        owner: OwnerSpace,
        section: String,
        resourceId: String,
    ): Pair<String, MobileCachePageKey>? {
        val device = credentials?.deviceId ?: return null
        val grant = observedGrantRevision ?: credentials?.grantRevision ?: return null
        return runCatching {
            val namespace = localCache.namespace(
                endpoint = preferences.endpoint,
                ownerId = owner.ownerId,
                spaceId = owner.spaceId,
                deviceId = device,
                grantRevision = grant,
            )
            // Any section other than the two detail names, including an unknown one, is keyed as a
            // directory entry.
            val resourceKind = when (section) {
                "conversation-detail" -> CacheResourceKind.MESSAGE
                "schedule-detail" -> CacheResourceKind.SCHEDULE
                else -> CacheResourceKind.DIRECTORY_ENTRY
            }
            namespace to localCache.pageKey(
                namespace = namespace,
                dataEpoch = owner.dataEpoch,
                section = section,
                resourceId = resourceId,
                selection = emptyList(),
                cursor = null,
                resourceKind = resourceKind,
            )
        }.getOrNull()
    }

    /*
     * Restores and saves conversation and schedule detail screens through a local page cache keyed by
     * owner and item id, and publishes the results into the shared MobileState flow. The restore
     * methods read a cached JSON payload, decode it and check it against the requested id. They apply
     * it only if navigationVersion still equals the version the caller captured, so a restore that
     * finishes after the user has navigated away returns false and leaves state untouched.
     * persistConversationDetail writes the same payload shape that restoreConversationDetail reads,
     * tagged with the current grant revision. Cache failures surface as cacheNotice instead of being
     * thrown, while cancellation is always rethrown.
     */

    private suspend fun restoreConversationDetail(
        id: String,
        version: Int
    ): Boolean {
        val owner = state.value.owner ?: return false
        // A null identity means there is no cache slot for this owner and id, so the restore
        // reports false without setting cacheNotice.
        val identity = detailCacheIdentity(owner, "conversation-detail", id) ?: return false
        val (namespace, key) = identity
        return try {
            val cached = localCache.readPage(namespace, key) ?: return false
            val payload = cached.payload.jsonObject
            val detail = json.decodeFromJsonElement(
                Conversation.serializer(),
                payload["detail"] ?: error("cache_detail_missing")
            )
            val page = json.decodeFromJsonElement(
                MessagePage.serializer(),
                payload["messagePage"] ?: error("cache_message_page_missing")
            )
            // A detail whose id differs from the requested one is thrown into the generic catch
            // below, so it ends as cacheNotice "cache_unavailable" and false.
            if (detail.id != id) throw MobileApiException("protocol_incompatible", 0)
            validateMessagePage(id, page)
            // Checked only after the decoding and validation work is done. For example, if the
            // caller captured version 3 and navigation moved it to 4, the result is dropped even
            // though it is valid.
            if (version != navigationVersion) return false
            mutable.update { state ->
                state.copy(
                    messages = page.items,
                    selected = detail,
                    pendingMessages = reconcilePending(state.pendingMessages, page.items),
                    hasOlderMessages = page.hasMoreBefore,
                    messageCursor = page.snapshotCursor,
                    messageSnapshotRevision = page.snapshotRevision,
                    messageError = null,
                    conversationError = null
                )
            }
            true
        } catch (error: CancellationException) {
            // Cancellation must propagate, otherwise the generic catch would turn it into a cache
            // error.
            throw error
        } catch (error: Exception) {
            mutable.update { state ->
                state.copy(cacheNotice = "cache_unavailable")
            }
            false
        }
    }

    private suspend fun persistConversationDetail(
        id: String,
        detail: JsonElement,
        messagePage: JsonElement,
        page: MessagePage
    ) {
        val owner = state.value.owner ?: return
        val identity = detailCacheIdentity(owner, "conversation-detail", id) ?: return
        val (namespace, key) = identity
        // If neither grant revision is known, nothing is written.
        val grant = observedGrantRevision ?: credentials?.grantRevision ?: return
        val payload = buildJsonObject {
            put("detail", detail)
            put("messagePage", messagePage)
            put("snapshotCursor", JsonPrimitive(page.snapshotCursor))
            put("snapshotRevision", JsonPrimitive(page.snapshotRevision))
            // Detail pages never carry a forward cursor, so null is stored both in the payload and
            // in the nextCursor column.
            put("nextCursor", JsonNull)
        }
        try {
            localCache.writePage(
                namespace = namespace,
                grantRevision = grant,
                pageKey = key,
                payload = payload,
                snapshotRevision = page.snapshotRevision,
                snapshotCursor = page.snapshotCursor,
                nextCursor = null,
                nowMillis = System.currentTimeMillis()
            )
            // A successful write clears any earlier storage error.
            mutable.update { it.copy(cacheNotice = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update { it.copy(cacheNotice = "cache_unavailable") }
        }
    }

    private suspend fun restoreCachedScheduleDetail(id: String, version: Int): Boolean {
        val owner = state.value.owner ?: return false
        val identity = detailCacheIdentity(owner, "schedule-detail", id) ?: return false
        val (namespace, key) = identity
        return try {
            val cached = localCache.readPage(namespace, key) ?: return false
            val schedule = json.decodeFromJsonElement(
                Schedule.serializer(),
                cached.payload.jsonObject["detail"] ?: error("cache_schedule_missing")
            )
            // The payload's schedule revision must equal the revision stored alongside the page,
            // which rejects rows whose payload and metadata disagree.
            if (schedule.id != id || schedule.revision != cached.revision) {
                throw MobileApiException("protocol_incompatible", 0)
            }
            if (version != navigationVersion) return false
            // Clears conversation fields and the run list so the schedule screen does not show
            // data left over from another view.
            mutable.update { state ->
                state.copy(
                    messages = emptyList(),
                    selected = null,
                    viewedSchedule = schedule,
                    scheduleExecutions = emptyList(),
                    historyCursor = null,
                    scheduleError = null
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update { state ->
                state.copy(cacheNotice = "cache_unavailable")
            }
            false
        }
    }

    /*
     * Holds the screen's state in a StateFlow, runs user actions one at a time and keeps credentials
     * fresh before each action runs. Each action captures the `generation` counter and compares it
     * after suspending, so results from a replaced connection are dropped. A mutex serializes
     * credential refreshes. The refresh's rotation id is kept until a refresh succeeds. Failures
     * become error codes in the state. Authentication failures are rethrown instead of being shown as
     * errors.
     */
    /**
     * Stores the detail as a one-page snapshot. It returns silently when there is no owner, cache
     * identity or revision. A success clears `cacheNotice` and any other failure sets it, while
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
            mutable.update { it.copy(cacheNotice = null) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            mutable.update { it.copy(cacheNotice = "cache_unavailable") }
        }
    }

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
            // runAction records a failure as the global error, signs out after an authentication
            // failure and resets `busy` for the same generation, also in demo mode without a client.
            runAction(ensureCredentialsFirst, expected) {
                // Skips `block` if the connection changed while credentials were refreshing.
                if (expected == generation) block()
            }
        }
    }

    /*
     * Holds the mobile app's pairing state and runs the flow that pairs the device with an Owner.
     * Persisted settings in DevicePreferences seed the initial MobileState, and each step of pairing
     * publishes its progress through one state flow. Pairing claims an invitation, polls the claim
     * until approval, exchanges it for credentials, saves them, then lists the Owner spaces. The
     * client, credentials and token fields are replaced together during pairing, and the client reads
     * the token through a lambda.
     */
    /**
     * Pairs this device with an Owner: claims the invitation, waits for approval,
     * stores the issued credentials and loads the Owner spaces.
     */
    fun pair(endpoint: String, invitation: String, deviceLabel: String) {
        action {
            // Pairing is refused while a connection is already stored.
            require(!state.value.paired) { "Forget the current connection before pairing another Owner" }
            // The lambda reads the token field each time it runs, so the client sees the token
            // assigned later in this flow.
            val api = createApi(endpoint.trim()) { token }
            // Closes any previous client before replacing it.
            client?.close()
            client = api
            var claim = json.decodeFromJsonElement<PairingClaim>(
                call {
                    api.claimPairing(
                        buildJsonObject {
                            put("invitation", invitation.trim())
                            put("deviceLabel", deviceLabel.trim())
                        }
                    )
                }
            )
            mutable.update { it.copy(claim = claim) }
            // A claim without a proof cannot be polled or exchanged, so it is reported as
            // protocol_incompatible.
            val proof = claim.claimProof ?: throw MobileApiException("protocol_incompatible", 0)
            // One mutation id is created before polling, so the exchange and its retry send the
            // same id.
            val exchangeId = MobileControlClient.newMutationId()

            // Poll the claim until it is approved, rejected or expired.
            val element: JsonElement = run {
                // At most 150 polls with 2000 ms delays, so roughly 300 seconds pass before giving
                // up.
                repeat(150) {
                    if (claim.state == "approved") {
                        return@run try {
                            call { api.exchangeClaim(claim.id, proof, exchangeId) }
                        } catch (e: IOException) {
                            // API errors propagate unchanged; only other IOExceptions get the
                            // single retry after 300 ms.
                            if (e is MobileApiException) throw e
                            // Retry the exchange once after a transport failure.
                            delay(300L)
                            call { api.exchangeClaim(claim.id, proof, exchangeId) }
                        }
                    }
                    if (setOf("rejected", "expired").contains(claim.state)) {
                        throw MobileApiException(
                            if (claim.state == "rejected") "claim_rejected" else "invitation_expired",
                            0,
                        )
                    }
                    delay(2000L)
                    claim = json.decodeFromJsonElement<PairingClaim>(call { api.pairingClaim(claim.id, proof) })
                    mutable.update { it.copy(claim = claim) }
                }
                // Reached only when 150 polls pass without approval, rejection or expiry.
                throw MobileApiException("invitation_expired", 0)
            }

            val newCredentials = json.decodeFromJsonElement<Credentials>(element)
            // Credentials and the trimmed endpoint are saved before the in-memory fields and state
            // change.
            preferences.saveCredentials(newCredentials, endpoint.trim())
            preferences.setDeviceLabel(deviceLabel.trim())
            credentials = newCredentials
            token = newCredentials.accessToken
            mutable.update {
                it.copy(
                    deviceLabel = deviceLabel.trim(),
                    claim = null,
                    paired = true,
                )
            }

            val owners = json.decodeFromJsonElement<OwnerSpacePage>(call { api.listOwners() }).items
            mutable.update { it.copy(owners = owners) }
            // With exactly one Owner it is loaded automatically; otherwise the list is only
            // published.
            if (owners.size == 1) {
                loadOwner(owners.single())
            }
        }
    }

    /*
     * Handles choosing an owner space and refreshing the connection, and publishes the results through
     * one state flow. A refresh takes the stored client, fetches the owner list, decodes it into a
     * page and replaces the owners in state. If exactly one owner comes back, it is opened at once.
     * Both actions run through the class's action wrapper.
     */
    // The owner selection and connection refresh actions.
    fun selectOwner(owner: OwnerSpace) = action { loadOwner(owner) }

    fun refreshConnection() = action {
        val activeClient = client ?: throw MobileApiException("credential_expired", 401)
        val response: JsonElement = call { activeClient.listOwners() }
        val page = json.decodeFromJsonElement(OwnerSpacePage.serializer(), response)
        // Replaces the whole owner list, and copy keeps every other state field as it was.
        mutable.update { it.copy(owners = page.items) }
        // A single owner space is opened right away.
        if (page.items.size == 1) loadOwner(page.items.single())
    }

    /*
     * Holds the mobile client's screen state as a StateFlow and moves it between owner spaces. Loading
     * an owner cancels any running refresh and event observation, then reads and checks the bootstrap
     * data. It then decides whether the new data continues the owner already shown, resets the state
     * to match, restores cached lists, and launches a background refresh. Many private fields track
     * cursors, dirty flags and revision counters that each owner load resets, so per-owner work starts
     * from a known baseline.
     */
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
            mutable.update { it.copy(composerDraft = "", pendingMessages = emptyList()) }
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
                computerLabel = preferences.computerName(decodedOwner.ownerId),
                owner = decodedOwner,
                ownerCacheOnly = false,
                conversations = if (sameOwner) it.conversations else emptyList(),
                schedules = if (sameOwner) it.schedules else emptyList(),
                pendingMessages = if (sameOwner) it.pendingMessages else emptyList(),
                selected = null,
                operations = emptyList(),
                preview = null,
                creation = if (sameOwner) it.creation else null,
                scheduleExecutions = emptyList(),
                conversationError = if ("conversation:read" in bootstrapCapabilities) null else "requires_owner_action",
                scheduleError = if ("schedule:read" in bootstrapCapabilities) null else "requires_owner_action",
                conversationQuery = preservedConversationQuery,
                scheduleQuery = preservedScheduleQuery,
                conversationSelection = preservedConversationSelection,
                scheduleSelection = preservedScheduleSelection,
                conversationCacheStale = if (sameOwner) it.conversationCacheStale else false,
                scheduleCacheStale = if (sameOwner) it.scheduleCacheStale else false,
                viewedSchedule = null,
                messages = emptyList(),
                error = null,
            )
        }
        // Cached directories and list pages are shown before the network refresh, and only for
        // lists the owner may read.
        restoreCachedDirectories()
        if ("conversation:read" in bootstrapCapabilities) {
            restoreCachedListPage(
                schedules = false,
                query = preservedConversationQuery,
                selection = preservedConversationSelection,
            )
        }
        if ("schedule:read" in bootstrapCapabilities) {
            restoreCachedListPage(
                schedules = true,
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
                api = serverClient,
                owner = binding,
                boot = decoded,
                capabilities = bootstrapCapabilities,
                conversationQuery = preservedConversationQuery,
                conversationSelection = preservedConversationSelection,
                scheduleQuery = preservedScheduleQuery,
                scheduleSelection = preservedScheduleSelection,
            )
        }
        // The calling action stays busy until the refresh ends, which clears `busy` itself.
        ownerRefreshJob?.join()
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

    /*
     * Refreshes the signed-in owner's data sections into one observable state flow and caches the
     * runtime and project directories as saved presentations. Each section is read only when the
     * capability set allows it. Every state write is gated on ownerMatches, so results from a binding
     * or data epoch that has since been replaced are dropped. Section failures are recorded per
     * section, while unexpected errors become a global failure and, for authentication errors, also
     * clear the connection.
     */
    private suspend fun refreshOwnerData(
        api: MobileControlClient,
        owner: OwnerBinding,
        boot: Bootstrap,
        capabilities: Set<String>,
        conversationQuery: String,
        conversationSelection: MobileListSelection,
        scheduleQuery: String,
        scheduleSelection: MobileListSelection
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
                mutable.update { s -> s.copy(projects = it, projectError = null) }
                val array = JsonArray(it.map { item -> json.encodeToJsonElement(Project.serializer(), item) })
                savePresentation("project-directory", array)
            }
            // Execution policies are fetched only when at least one create, advance, manage or
            // trigger capability is present.
            if ((capabilities intersect setOf("conversation:create", "conversation:advance", "schedule:manage", "schedule:trigger")).isNotEmpty()) {
                readSection({ code, requestId -> if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.withFailure("policies", code, requestId) } }) { readPolicies(api, owner) }?.takeIf { ownerMatches(owner, boot.dataEpoch) }?.let { mutable.update { s -> s.copy(policies = it) } }
            }
            // Receipts and live events are only loaded while this binding is still the current one.
            if (ownerMatches(owner, boot.dataEpoch)) {
                // The time is stamped before the request and again on success, so an attempt
                // counts even when the read fails.
                lastReceiptRefreshAt = SystemClock.elapsedRealtime()
                readSection({ code, requestId -> mutable.update { it.copy(error = code).withFailure("global", code, requestId) } }) {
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
            if (current) mutable.update { it.copy(error = errorCode(error)).withFailure("global", errorCode(error), (error as? MobileApiException)?.requestId) }
        } finally { if (ownerMatches(owner, boot.dataEpoch)) mutable.update { it.copy(busy = false) } }
    }

    /*
     * Holds the mobile screen's state in a StateFlow and refreshes the owner's schedule and
     * conversation lists. A list refresh reads one page through readSection. It drops the page if the
     * owner binding or data epoch changed during the read, or if the user has since moved to another
     * query or selection. Otherwise it applies the page and persists it.
     * Read and apply failures both become per-section error codes through withFailure.
     */
    /**
     * Returns null and does nothing when no owner is bound; otherwise loadOwner runs inside
     * action.
     */
    fun refresh() =
        state.value.owner?.let { ownerSpace ->
            action {
                loadOwner(ownerSpace)
            }
        }

    private suspend fun refreshOwnerList(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection,
        api: MobileControlClient,
        owner: OwnerBinding,
        dataEpoch: String,
    ) {
        // The first lambda gets the error code and request id of a failed read. A null page ends
        // the refresh here.
        val page =
            readSection(
                { code, requestId ->
                    // Transient read failures are recorded and leave the feed marked for a later
                    // search refresh.
                    if (ownerMatches(owner, dataEpoch) &&
                        code in setOf(
                            "rate_limited",
                            "snapshot_changed",
                            "sync_temporarily_unavailable",
                            "owner_offline",
                            "owner_unavailable",
                            "request_failed",
                        )
                    ) {
                        val scope = if (schedules) "schedule" else "conversation"
                        eventReadFailure(
                            section = scope,
                            thrown =
                                MobileApiException(
                                    code,
                                    if (code == "rate_limited") 429 else 503,
                                    requestId,
                                ),
                        )
                        if (schedules) {
                            scheduleSearchDirty = true
                            scheduleSearchDirtyRevision += 1
                        } else {
                            conversationSearchDirty = true
                            conversationSearchDirtyRevision += 1
                        }
                    }
                    // Checked apart from the transient test so that non-transient failures for the
                    // current owner still show as errors.
                    if (ownerMatches(owner, dataEpoch)) {
                        mutable.update {
                            if (schedules) {
                                withFailure(it.copy(scheduleError = code), "schedule", code, requestId)
                            } else {
                                withFailure(
                                    it.copy(conversationError = code),
                                    "conversation",
                                    code,
                                    requestId,
                                )
                            }
                        }
                    }
                },
            ) {
                listPage(schedules, query, selection = selection, api = api, owner = owner)
            } ?: return
        // The binding may change while the suspended read runs; a page for an old owner or epoch
        // is thrown away.
        if (!ownerMatches(owner, dataEpoch)) return
        val current = state.value
        // Guards against a slow response to an older search overwriting newer results or a
        // different selection.
        val currentFeedMatches =
            if (schedules) {
                current.scheduleQuery == query && current.scheduleSelection == selection
            } else {
                current.conversationQuery == query &&
                    current.conversationSelection == selection
            }
        if (!currentFeedMatches) return

        try {
            applyListPage(schedules, page, query, selection)
            val persisted = persistListPage(schedules, page, query, selection)
            mutable.update { current ->
                var updated = current
                // A false persist result leaves any earlier cacheNotice in place; only a
                // successful write clears it.
                if (persisted) {
                    updated = updated.copy(cacheNotice = null)
                }
                updated
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update {
                // The request id is kept only when the error is a MobileApiException; otherwise it
                // is null.
                val code = errorCode(error)
                if (schedules) {
                    withFailure(
                        it.copy(scheduleError = code),
                        "schedule",
                        code,
                        (error as? MobileApiException)?.requestId,
                    )
                } else {
                    withFailure(
                        it.copy(conversationError = code),
                        "conversation",
                        code,
                        (error as? MobileApiException)?.requestId,
                    )
                }
            }
        }
    }

    /*
     * Android view model that exposes the screen's state as a read-only StateFlow and drives
     * navigation into a conversation's detail. Opening a conversation bumps a navigation version and
     * clears the previous detail fields. It then fills them in one of three ways: fixed demo messages,
     * a restored cached detail with a background refresh, or remote reads. Each asynchronous result is
     * compared with the current version, so a later navigation discards stale updates. beginDetail
     * must precede loading and endDetail must follow it, so that openingDetail is switched off again.
     */
    fun openConversation(conversation: Conversation) {
        action {
            mutable.update { it.copy(error = null) }
            val version = beginDetail(conversation = true)
            // Clears the previous conversation's messages, runs and cursors so none of them show
            // while the new detail loads.
            mutable.update {
                it.copy(
                    messages = emptyList(),
                    selected = conversation,
                    runs = emptyList(),
                    hasOlderMessages = false,
                    messageCursor = null,
                    messageSnapshotRevision = null,
                )
            }
            try {
                if (state.value.demo) {
                    // Demo mode shows fixed in-memory messages instead of asking the owner.
                    val messages = listOf(
                        Message(
                            id = conversation.id + "-user",
                            conversationId = conversation.id,
                            messageSeq = "1",
                            kind = "user",
                            content = "请梳理移动端的开发进展。",
                            visibleToUser = true,
                            createdAt = "2026-10-04T03:00:00Z",
                        ),
                        Message(
                            id = conversation.id + "-assistant",
                            conversationId = conversation.id,
                            messageSeq = "2",
                            kind = "assistant",
                            content = "本页使用内存示例。已完成协议与原生基础工程，真实 Owner 服务仍在开发中。任务数据最终保存在桌面端或服务器。",
                            visibleToUser = true,
                            createdAt = "2026-10-04T03:01:00Z",
                        ),
                    )
                    // Demo data is still discarded if another navigation started meanwhile.
                    if (version == navigationVersion) {
                        mutable.update { it.copy(messages = messages, selected = conversation) }
                    }
                } else if (restoreConversationDetail(conversation.id, version)) {
                    // The cached detail is shown at once; refresh it from the owner when one is reachable.
                    if (!state.value.ownerCacheOnly) {
                        // Not awaited, so the action finishes and endDetail clears the loading
                        // flag while this refresh continues with the same version.
                        detailRefreshJob = viewModelScope.launch {
                            try {
                                loadConversationDetail(conversation.id, version)
                            } catch (e: CancellationException) {
                                // Cancellation from beginDetail must propagate rather than be
                                // swallowed by the generic catch below.
                                throw e
                            } catch (_: Exception) {
                                // Keep showing the cached detail when the refresh fails.
                            }
                        }
                    }
                } else {
                    // With no cached detail, the load is awaited and its failures reach the outer
                    // catch.
                    loadConversationDetail(conversation.id, version)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures of a superseded navigation are dropped unless they are authentication failures.
                if (version == navigationVersion || authenticationFailure(e)) throw e
            } finally {
                // Runs on success, failure and cancellation, but only the current navigation
                // clears the loading flag.
                endDetail(version)
            }
        }
    }

    /**
     * Cancels any refresh, resets read observation, then claims a new version before marking the
     * detail as loading.
     */
    internal fun beginDetail(conversation: Boolean = false): Int {
        detailRefreshJob?.cancel(); detailRefreshJob = null
        resetReadObservation()
        navigationVersion += 1
        openingConversation = conversation
        mutable.update { it.copy(openingDetail = true) }
        return navigationVersion
    }

    internal fun endDetail(version: Int) {
        // A superseded call must not clear the loading flag that a newer navigation has set.
        if (version == navigationVersion) {
            mutable.update { it.copy(openingDetail = false) }
        }
    }

    internal suspend fun loadConversationDetail(id: String, version: Int) {
        // In cache-only mode there is no owner to read from, so the load fails with owner_offline
        // and code 0.
        if (state.value.ownerCacheOnly) throw MobileApiException("owner_offline", 0)
        requireListCapability(schedules = false)
        val conversationValue = call { client!!.read(binding(), listOf("conversations", id)) }
        val conversation = json.decodeFromJsonElement(Conversation.serializer(), conversationValue)
        val pageValue = call { client!!.read(binding(), listOf("conversations", id, "messages")) }
        val page = json.decodeFromJsonElement(MessagePage.serializer(), pageValue)
        // Checked after both reads and before validation or persistence, so stale results are
        // neither stored nor shown.
        if (version != navigationVersion) return
        // A returned conversation whose id differs from the requested one is treated as an
        // incompatible protocol.
        if (conversation.id != id) throw MobileApiException("protocol_incompatible", 0)
        validateMessagePage(id, page)
        persistConversationDetail(id, conversationValue, pageValue, page)
        // Persisting suspends, so the user may have left meanwhile; the stored copy stays, unshown.
        if (version != navigationVersion) return
        mutable.update {
            // Pending messages are reconciled against the loaded items. The paging cursor and
            // snapshot revision are replaced because the page comes fresh from the owner.
            val withoutSettled = reconcilePending(it.pendingMessages, page.items)
            it.copy(
                messages = page.items, selected = conversation, pendingMessages = withoutSettled,
                hasOlderMessages = page.hasMoreBefore,
                messageCursor = page.snapshotCursor,
                messageSnapshotRevision = page.snapshotRevision,
            )
        }
        // Runs are loaded only after the message page is committed, and with the same version, so
        // they are subject to the same staleness check.
        loadConversationRuns(id, version)
    }

    /*
     * Holds the mobile screen's state in one flow and fills it from the server. Run status for the
     * selected conversation is read page by page from snapshots, operation receipts are read and
     * merged at most once per interval, and message pages are checked before use. Any page that breaks
     * the expected shape raises protocol_incompatible, so partial data is never stored. Loads write
     * their result only while the navigation version and selected conversation still match the values
     * the load began with, so a late reply for a screen the user has left is dropped.
     */
    /**
     * Limit on conversations plus runs plus schedules in a single snapshot page.
     */
    private val maxSnapshotItems = 100
    /**
     * The error handler also checks version and selection, so a failure for a conversation the
     * user has left is not shown.
     */
    private suspend fun loadConversationRuns(id: String, version: Int) = readSection({ code, requestId -> if (version == navigationVersion && state.value.selected?.id == id) mutable.update { withFailure(it.copy(runError = code), "run", code, requestId) } }) {
        // Every page must carry the dataEpoch the owner had when the load started. seen collects
        // the cursors already followed.
        val out = mutableListOf<Run>(); var cur: String? = null; var anchor: String? = null; var rev: String? = null; val seen = hashSetOf<String>(); val epoch = state.value.owner?.dataEpoch
        var page = call { client!!.read(binding(), listOf("snapshots"), mapOf("conversationId" to id) + (cur?.let { mapOf("cursor" to it) } ?: emptyMap())) }
        while (true) {
            validateMobileSchema("Snapshot", page); val snap = json.decodeFromJsonElement<Snapshot>(page); val visible = snap.conversations.size + snap.runs.size + snap.schedules.size
            // Rejects a page from another epoch, an oversized page, and an empty page that still
            // has a nextCursor. It also rejects any later page whose snapshotCursor or revision
            // differs from the first page's, so runs from different snapshots are never mixed.
            if (snap.dataEpoch != epoch || visible > maxSnapshotItems || (visible == 0 && snap.nextCursor != null) || (anchor != null && (snap.snapshotCursor != anchor || snap.snapshotRevision != rev))) throw MobileApiException("protocol_incompatible", 0)
            if (snap.runs.any { it.conversationId != id }) throw MobileApiException("protocol_incompatible", 0)
            // A cursor that comes back a second time would loop forever, so it is rejected.
            anchor = snap.snapshotCursor; rev = snap.snapshotRevision; out += snap.runs; cur = snap.nextCursor; if (cur != null && !seen.add(cur)) throw MobileApiException("protocol_incompatible", 0); if (cur == null) break
            page = call { client!!.read(binding(), listOf("snapshots"), mapOf("conversationId" to id) + (cur?.let { mapOf("cursor" to it) } ?: emptyMap())) }
        }
        // The same runId on two pages is rejected.
        if (out.distinctBy { it.runId }.size != out.size) throw MobileApiException("protocol_incompatible", 0)
        // Replaces only this conversation's runs and keeps runs of other conversations.
        if (version == navigationVersion && state.value.selected?.id == id) mutable.update { it.copy(runs = it.runs.filterNot { r -> r.conversationId == id } + out, runError = null) }
    }

    fun refreshRunStatus() = action {
        val id = state.value.selected?.id ?: return@action
        requireListCapability(schedules = false)
        // Passes the current version, so navigating away during the load discards its result.
        loadConversationRuns(id, navigationVersion)
    }

    fun refreshOperations() = action {
        val now = SystemClock.elapsedRealtime()
        // Calls made within receiptRefreshIntervalMs of the last successful refresh return without
        // reading.
        if (now - lastReceiptRefreshAt < receiptRefreshIntervalMs) return@action
        val rows = readEventPages(client!!, binding(), "operations", "OperationReceiptPage").map { json.decodeFromJsonElement<OperationReceipt>(it) }
        // On success, clears the operations error and the operations failure trace.
        mutable.update { current -> current.copy(operations = mergeReceipts(rows, current.operations), operationsError = null, failureTraces = current.failureTraces - "operations") }
        lastReceiptRefreshAt = SystemClock.elapsedRealtime()
    }

    /** Validates the server cursor, ascending unique event order, and same-conversation scope. */
    internal fun validateMessagePage(id: String, page: MessagePage) {
        // Revisions and sequence numbers must be decimal strings of up to 64 digits with no
        // leading zero, for example 0 or 42 but not 007. They are compared as BigInteger, so 9
        // before 10 counts as ascending even though string order would fail. hasMoreBefore on an
        // empty page is rejected, and items without an id are left out of the duplicate check.
        val valid = page.snapshotCursor.isNotBlank() && page.snapshotCursor.length <= 4096 &&
            page.snapshotRevision.matches(Regex("^(0|[1-9][0-9]{0,63})$")) &&
            page.items.size <= 100 && (!page.hasMoreBefore || page.items.isNotEmpty()) &&
            page.items.all { it.conversationId == id && it.messageSeq.matches(Regex("^(0|[1-9][0-9]{0,63})$")) } &&
            page.items.zipWithNext { a, b -> BigInteger(a.messageSeq) < BigInteger(b.messageSeq) }.all { it } &&
            page.items.mapNotNull { it.id }.let { ids -> ids.distinct().size == ids.size }
        if (!valid) throw MobileApiException("protocol_incompatible", 0)
    }

    /*
     * Holds the mobile screen state in one StateFlow and changes it only through copy updates.
     * Requests capture navigationVersion when they start, and back() raises it, so results and errors
     * from a screen the user has left can be recognised and dropped. Read acknowledgements merge the
     * wanted targets into desiredRead and run at most one readJob at a time, with a snapshot of
     * version, generation, binding and client taken at launch.
     */

    fun refreshConversation() = action {
        val selected = state.value.selected ?: return@action
        val id = selected.id ?: return@action
        if (state.value.demo) return@action
        val version = beginDetail(true)
        try {
            loadConversationDetail(id, version)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Failures of a request that navigation has already left behind are dropped,
            // unless they mean the session is no longer authenticated.
            if (version == navigationVersion || authenticationFailure(cause)) throw cause
        } finally {
            endDetail(version)
        }
    }

    fun olderMessages() = action {
        val selected = state.value.selected ?: return@action
        val id = selected.id ?: return@action
        if (state.value.demo || !state.value.hasOlderMessages) return@action
        requireListCapability(false)
        // Paging back needs both the cursor and the oldest loaded message's sequence; a missing
        // one is reported as protocol_incompatible with status 0.
        val cursor = state.value.messageCursor ?: throw MobileApiException("protocol_incompatible", 0)
        val boundary = state.value.messages.firstOrNull() ?: throw MobileApiException("protocol_incompatible", 0)
        val beforeSeq = boundary.messageSeq ?: throw MobileApiException("protocol_incompatible", 0)
        val version = navigationVersion
        readSection(
            onError = { code, requestId ->
                if (version == navigationVersion && state.value.selected?.id == id) {
                    mutable.update { current -> withFailure(current.copy(messageError = code), "message", code, requestId) }
                }
            },
        ) { OlderMessagesLoader(this, id, cursor, beforeSeq, version).load() }
    }

    fun back() {
        // Closing creation with nothing selected only hides it and leaves navigationVersion
        // unchanged, so in-flight requests stay valid.
        if (state.value.creationVisible && state.value.selected == null) {
            mutable.update { it.copy(creationVisible = false) }
            return
        }
        resetReadObservation()
        navigationVersion += 1
        mutable.update {
            // Leaving a conversation, or one still opening, keeps the schedule selection and runs;
            // otherwise those are cleared as well.
            if (it.selected != null || it.openingDetail && openingConversation) {
                it.copy(
                    selected = null,
                    messageCursor = null,
                    messages = emptyList(),
                    hasOlderMessages = false,
                    readError = null,
                    messageError = null,
                )
            } else {
                it.copy(
                    selected = null,
                    selectedSchedule = null,
                    scheduleExecutions = emptyList(),
                    historyCursor = null,
                    viewedSchedule = null,
                    scheduleError = null,
                    messageCursor = null,
                    messages = emptyList(),
                    hasOlderMessages = false,
                    readError = null,
                    messageError = null,
                )
            }
        }
        openingConversation = false
    }

    fun acknowledgeVisible(conversationId: String, sequences: List<String>) {
        val current = state.value
        val selected = current.selected ?: return
        if (current.demo || current.busy || selected.id != conversationId) return
        // Without the conversation:read capability nothing is sent.
        if ("conversation:read" !in (current.owner?.capabilities.orEmpty())) return
        val loadedSequences = current.messages
            .filter { it.visibleToUser && it.conversationId == conversationId }
            .map(Message::messageSeq)
            .toSet()
        // Accepts decimal strings without leading zeros, up to 64 digits, so they are compared as
        // BigInteger rather than Long.
        val sequencePattern = Regex("^(0|[1-9][0-9]{0,63})$")
        // Every sequence must be well formed and belong to a loaded, user-visible message of this
        // conversation.
        if (sequences.isEmpty() ||
            !sequences.all { it.matches(sequencePattern) && it in loadedSequences } ||
            !selected.lastReadMessageSeq.matches(sequencePattern)
        ) return
        // Example: sequences 5, 12 and 9 with lastReadMessageSeq 10 give target 12, which is sent;
        // if attemptedRead were 12 the call would return.
        val target = sequences.maxByOrNull { BigInteger(it) } ?: return
        if (BigInteger(target) <= BigInteger(selected.lastReadMessageSeq) ||
            (attemptedRead != null && BigInteger(target) <= BigInteger(attemptedRead!!))
        ) return

        // Example: desiredRead 15 and target 12 keep 15, while target 20 replaces it.
        desiredRead = if (desiredRead == null || BigInteger(target) > BigInteger(desiredRead!!)) {
            target
        } else {
            desiredRead
        }
        // While a request runs, a newer target only raises desiredRead and no second job starts.
        if (readJob?.isActive == true) return

        // Snapshots taken before launch let the job tell whether navigation, generation or binding
        // changed while it ran.
        val requestVersion = navigationVersion
        val requestGeneration = generation
        val requestBinding = binding()
        val requestClient = client ?: return
        readJob = viewModelScope.launch {
            acknowledgeVisible(
                version = requestVersion,
                connection = requestGeneration,
                conversationId = conversationId,
                decimal = sequencePattern,
                api = requestClient,
                ownerBinding = requestBinding,
            )
        }
    }

    fun retryRead(conversationId: String, sequences: List<String>) {
        // A retry happens only after a read error and when no read job is active.
        if (state.value.readError == null || readJob?.isActive == true) return
        attemptedRead = null
        acknowledgeVisible(conversationId, sequences)
    }

    fun stopReadObservation() {
        resetReadObservation()
    }

    /*
     * Holds the screen state for opening a schedule, refreshing it and paging its history, and
     * publishes every change through one StateFlow. Opening a schedule tries the cached detail first:
     * a miss loads the detail and its first history page, and a hit starts a background read that
     * refreshes it. Each detail load captures a version and compares it with navigationVersion after
     * suspending, so results and most failures of a navigation the user has left are dropped.
     */
    fun openSchedule(schedule: ScheduleSummary) = action {
        requireListCapability(schedules = true)
        val version = beginDetail()
        try {
            // Cache first: a miss loads the detail from the owner, a hit refreshes it in the
            // background unless the owner is only available from the cache.
            if (!restoreCachedScheduleDetail(schedule.id, version)) {
                loadScheduleDetail(schedule.id, version)
            } else if (!state.value.ownerCacheOnly) {
                // The refresh keeps the captured version, so its handlers can tell whether this
                // schedule is still the current navigation.
                detailRefreshJob = viewModelScope.launch {
                    runCatching {
                        loadScheduleDetail(schedule.id, version)
                    }.onFailure { throwable ->
                        // The cached detail stays on screen, marked as not refreshed.
                        if (version == navigationVersion && throwable !is CancellationException) {
                            mutable.update { it.copy(historyError = "owner_offline") }
                        }
                    }
                }
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Failures of a stale navigation are dropped, except authentication failures.
            if (version != navigationVersion && !authenticationFailure(throwable)) {
                // A newer navigation has replaced this one.
            } else {
                throw throwable
            }
        } finally {
            // Runs with the same version on every path: success, a dropped stale failure, or a
            // rethrown one.
            endDetail(version)
        }
    }

    // Reloads the detail of the schedule currently on screen.
    fun refreshViewedSchedule() = action {
        // With no schedule on screen, nothing is loaded.
        val id = state.value.viewedSchedule?.id ?: return@action
        requireListCapability(schedules = true)
        val version = beginDetail()
        try {
            loadScheduleDetail(id, version)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (version != navigationVersion && !authenticationFailure(throwable)) {
                // A newer navigation has replaced this one.
            } else {
                throw throwable
            }
        } finally {
            endDetail(version)
        }
    }

    internal suspend fun loadScheduleDetail(id: String, version: Int) {
        // With the owner only cached, no request is made and the failure carries code
        // owner_offline.
        if (state.value.ownerCacheOnly) throw MobileApiException("owner_offline", 0)
        val detailRaw = call {
            client!!.read(binding(), listOf("schedules", id))
        }
        // Decoding comes before the version check, so malformed data throws even for a stale load;
        // the callers then drop that failure unless it is an authentication failure.
        val detail = json.decodeFromJsonElement(Schedule.serializer(), detailRaw)
        // The result is dropped when the user navigated elsewhere meanwhile.
        if (version != navigationVersion) return
        // A response for another id is reported as a protocol mismatch rather than shown.
        if (detail.id != id) throw MobileApiException("protocol_incompatible", 0)
        persistScheduleDetail(id, detailRaw, detail)
        if (version != navigationVersion) return
        // Show the new detail with its history reset; the first page is loaded below.
        mutable.update {
            it.copy(
                viewedSchedule = detail,
                scheduleExecutions = emptyList(),
                historyCursor = null,
                historyError = null,
            )
        }
        // A null cursor marks the first page, so its history replaces the list.
        loadScheduleHistory(id, cursor = null, version)
    }

    // Loads the next page of the viewed schedule's history.
    fun moreScheduleHistory() = action {
        val id = state.value.viewedSchedule?.id ?: return@action
        // A null cursor ends paging: nothing is loaded.
        val cursor = state.value.historyCursor ?: return@action
        requireListCapability(schedules = true)
        // Uses the current version, so a page that arrives after the user navigates away is
        // dropped.
        loadScheduleHistory(id, cursor, navigationVersion)
    }

    private suspend fun loadScheduleHistory(id: String, cursor: String?, version: Int) {
        // The first page replaces the list; refreshScheduleHistory also restarts it when a later
        // cursor has expired, and checks each page before it is shown.
        val replace = Ref.BooleanRef().apply { element = cursor == null }
        readSection(onError = { code, requestId ->
            // Only a failure for the schedule still on screen is shown.
            if (version == navigationVersion && state.value.viewedSchedule?.id == id) {
                mutable.update {
                    it.copy(historyError = code).withFailure("history", code, requestId)
                }
            }
        }) {
            refreshScheduleHistory(id, cursor, version, replace)
        }
    }

    /** A plainer form of refreshScheduleHistory, without its cursor restart and page checks; unused. */
    private suspend fun appendSchedulePage(id: String, cursor: String?, version: Int) {
        var replace = cursor == null
        val page = loadSchedulePage(id, cursor)
        if (version != navigationVersion) return
        mutable.update {
            // A cursor that no longer matches the visible one restarts the list.
            if (it.historyCursor != cursor) replace = true
            // Example: with cursor c1 still visible and two items shown, a three-item page
            // gives five items; if the visible cursor had become c2, the list is just the
            // three new items.
            val history = if (replace) page.items else it.scheduleExecutions + page.items
            it.copy(scheduleExecutions = history, historyCursor = page.nextCursor)
        }
    }

    /*
     * Keeps the mobile screen state in one StateFlow and runs user actions through the action wrapper.
     * Opening an execution's conversation, searching and applying list filters all check the current
     * state before handing off to private loaders that write into the same flow. Detail loads carry
     * the version returned by beginDetail, which lets failures from an outdated navigation be told
     * apart by comparing it with navigationVersion. For list fetches, the grant revision and the owner
     * identity decide whether a failed fetch may put the previous list back. Sample lists are filtered
     * locally by selection and query.
     */
    fun openExecutionConversation(execution: ScheduleExecution) {
        action {
            // A missing viewed schedule gives resource_not_found (404), and so does an execution
            // that is not found under it.
            val schedule = state.value.viewedSchedule ?: throw MobileApiException("resource_not_found", 404)
            // The execution must match both its id and the viewed schedule's id, so an execution
            // from another schedule is rejected.
            val current = state.value.scheduleExecutions.firstOrNull {
                it.id == execution.id && it.scheduleId == schedule.id
            } ?: throw MobileApiException("resource_not_found", 404)
            // An execution without a conversation fails with requires_owner_action (409) before
            // any detail loading starts.
            val conversationId = current.conversationId
                ?: throw MobileApiException("requires_owner_action", 409)
            requireListCapability(false)
            // endDetail in the finally block runs on success, on failure and on cancellation,
            // always with this same version.
            val version = beginDetail(conversation = true)
            // Failures of a navigation that has since been superseded are dropped, unless authentication failed.
            try { loadConversationDetail(conversationId, version) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (version != navigationVersion && !authenticationFailure(error)) Unit else throw error }
            finally { endDetail(version) }
        }
    }
    fun search(query: String, schedules: Boolean) = action {
        runSearch(query, schedules)
    }
    fun selectListFilters(selection: MobileListSelection, schedules: Boolean, onApplied: () -> Unit = {}) = action {
        applyListFilters(schedules, selection, onApplied)
    }
    internal suspend fun fetchListPagePreservingLastSuccess(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection
    ) {
        // The snapshot is taken before any update, so a restore brings back the list as it was
        // before this fetch.
        val snapshot = state.value
        val owner = snapshot.owner ?: throw MobileApiException("owner_offline", 0)
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val grant = observedGrantRevision
        // When a cached page was restored, the list is not cleared and nothing is restored on
        // failure.
        val hadCache = restoreCachedListPage(schedules, query, selection)
        // Without a cache, the list and cursor are cleared but the new query and selection are
        // stored right away.
        if (!hadCache) mutable.update {
            if (schedules) it.copy(
                schedules = emptyList(),
                scheduleCursor = null,
                scheduleQuery = query,
                scheduleSelection = selection
            ) else it.copy(
                conversations = emptyList(),
                conversationCursor = null,
                conversationQuery = query,
                conversationSelection = selection
            )
        }
        // Cancellation is rethrown untouched and never triggers a restore.
        try { fetchAndApplyListPage(schedules, query, selection) } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            // Put the last successful list back only while the owner, space, data epoch and grant are unchanged.
            if (!hadCache) mutable.update {
                // For example, if owner A in space S with epoch 3 moves to epoch 4 during the
                // fetch, sameIdentity is false and the cleared list stays.
                val sameIdentity = it.owner?.ownerId == binding.ownerId &&
                    it.owner?.spaceId == binding.spaceId && it.owner?.dataEpoch == owner.dataEpoch &&
                    observedGrantRevision == grant
                if (!sameIdentity) it else if (schedules) it.copy(
                    schedules = snapshot.schedules,
                    scheduleCursor = snapshot.scheduleCursor,
                    scheduleCacheStale = snapshot.scheduleCacheStale,
                    scheduleError = snapshot.scheduleError,
                    scheduleQuery = snapshot.scheduleQuery,
                    scheduleSelection = snapshot.scheduleSelection
                ) else it.copy(
                    conversations = snapshot.conversations,
                    conversationCursor = snapshot.conversationCursor,
                    conversationCacheStale = snapshot.conversationCacheStale,
                    conversationError = snapshot.conversationError,
                    conversationQuery = snapshot.conversationQuery,
                    conversationSelection = snapshot.conversationSelection
                )
            }
            // The error is rethrown after any restore, so callers still see the failure.
            throw error
        }
    }

    internal fun applySampleList(schedules: Boolean, query: String, selection: MobileListSelection) {
        // The query is trimmed and matched ignoring case, so " Daily " matches "daily report" when
        // the selection matches. Cursors are left unchanged.
        mutable.update { if (schedules) it.copy(
            schedules = sampleSchedules.filter { schedule ->
                selection.matches(schedule) &&
                    schedule.name.contains(query.trim(), ignoreCase = true)
            },
            scheduleQuery = query,
            scheduleSelection = selection
        ) else it.copy(
            conversations = sampleConversations.filter { conversation ->
                selection.matches(conversation) &&
                    conversation.title.contains(query.trim(), ignoreCase = true)
            },
            conversationQuery = query,
            conversationSelection = selection
        ) }
    }

    /*
     * Keeps the mobile screen state in a StateFlow and fills it from paged list responses for
     * schedules and task conversations. fetchAndApplyListPage fetches a page, then has applyListPage
     * decode it, check it and merge it into state. After that it records whether persisting the page
     * changed anything. A failed check throws MobileApiException
     * with code protocol_incompatible before state changes, so the previous list stays in place.
     * readProjects and readRuntimes decode every row from readEventPages and reject lists with
     * repeated ids.
     */
    private fun applyListPage(
        schedules: Boolean,
        response: JsonElement,
        query: String,
        selection: MobileListSelection,
        append: Boolean = false,
    ) {
        if (schedules) {
            val value: ScheduleSummaryPage =
                json.decodeFromJsonElement(ScheduleSummaryPage.serializer(), response)
            // A page is rejected if any item falls outside the current selection or an id repeats
            // within the page; for example, ids [a, b, a] give 2 distinct ids against 3 items.
            if (
                value.items.any { !selection.matches(it) } ||
                value.items.map { it.id }.distinct().size != value.items.size
            ) {
                throw MobileApiException("protocol_incompatible", 0)
            }
            mutable.update {
                // When appending, held rows come first and distinctBy keeps the first occurrence,
                // so a re-sent id keeps its earlier copy; otherwise the page replaces the list.
                it.copy(
                    schedules = if (append) {
                        (it.schedules + value.items).distinctBy { schedule -> schedule.id }
                    } else {
                        value.items
                    },
                    scheduleCursor = value.nextCursor,
                    scheduleError = null,
                    scheduleQuery = query,
                    scheduleSelection = selection,
                )
            }
            return
        }
        val page = json.decodeFromJsonElement(ConversationPage.serializer(), response)
        // Quick chats are kept out of the task list.
        val visible = page.items.filter { it.sourceKind != "quick_chat" }
        // Selection is checked only on visible rows, but duplicate ids are counted over the whole
        // page, quick chats included.
        if (
            visible.any { !selection.matches(it) } ||
            page.items.map { it.id }.distinct().size != page.items.size
        ) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        mutable.update {
            // Appending also strips quick chats already held in state, so the merged list never
            // contains them.
            val conversations = when {
                !append -> visible
                else -> it.conversations
                    .filterNot { it.sourceKind == "quick_chat" } + visible
            }.distinctBy(Conversation::id)
            it.copy(
                conversations = conversations,
                conversationCursor = page.nextCursor,
                conversationError = null,
                conversationQuery = query,
                conversationSelection = selection,
            )
        }
    }

    private suspend fun fetchAndApplyListPage(
        schedules: Boolean,
        query: String,
        selection: MobileListSelection,
        requestedCursor: String? = null,
        append: Boolean = false,
    ) {
        val response = listPage(schedules, query, requestedCursor, selection)
        applyListPage(schedules, response, query, selection, append)
        // Persistence runs only after the page is applied in memory; if decoding or checking
        // throws, nothing is persisted and the cache notice is left as it was.
        val repositoryChanged =
            persistListPage(schedules, response, query, selection, requestedCursor)
        mutable.update {
            it.copy(
                cacheNotice = if (repositoryChanged) null else it.cacheNotice,
            )
        }
    }

    internal suspend fun readProjects(
        api: MobileControlClient,
        owner: OwnerBinding,
    ): List<Project> = readEventPages(api, owner, "projects", "ProjectPage").map {
        json.decodeFromJsonElement(Project.serializer(), it)
    }.also { rows ->
        if (rows.distinctBy(Project::id).size != rows.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
    }

    private suspend fun readRuntimes(
        api: MobileControlClient,
        owner: OwnerBinding,
    ): List<Runtime> = readEventPages(api, owner, "runtimes", "RuntimePage").map {
        json.decodeFromJsonElement(Runtime.serializer(), it)
    }.also { rows ->
        if (rows.distinctBy(Runtime::id).size != rows.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
    }

    /*
     * Holds the mobile control screen state in one MutableStateFlow, exposed read-only as state, and
     * changes it only through atomic update calls. Actions read JSON pages from a MobileControlClient
     * for the current owner binding, decode them with a lenient decoder, and write either the results
     * or a failure code back into that state. List paging keeps a cursor, query and selection for each
     * list. Schedule editing pairs selectedSchedule and preview with a privately held
     * previewCandidate.
     */
    // Duplicate policy ids mean the server answered with an incompatible protocol.
    private suspend fun readPolicies(api: MobileControlClient, owner: OwnerBinding): List<ExecutionPolicy> {
        // For example, ids a, b, a give 2 distinct ids against 3 rows, so the check below throws.
        val rows = readEventPages(api, owner, "execution-policies", "ExecutionPolicyPage").map { json.decodeFromJsonElement(ExecutionPolicy.serializer(), it) }
        if (rows.distinctBy { it.id }.size != rows.size) throw MobileApiException("protocol_incompatible", status = 0)
        return rows
    }

    fun refreshProjects() = action {
        // Demo state makes no request and leaves the projects unchanged.
        if (state.value.demo) return@action
        readSection({ code, requestId -> mutable.update { withFailure(it.copy(projectError = code), "project", code, requestId) } }) {
            val pages = readEventPages(client!!, binding(), "projects", "ProjectPage")
            pages.map { json.decodeFromJsonElement(Project.serializer(), it) }
        }?.let { result -> mutable.update { it.copy(projects = result, projectError = null) } }
    }

    internal fun requireListCapability(schedules: Boolean) {
        val required = if (schedules) "schedule:read" else "conversation:read"
        if (required !in state.value.owner?.capabilities.orEmpty()) throw MobileApiException("scope_denied", status = 403)
    }

    /**
     * The default arguments read the current state and client each time the method is called.
     */
    private suspend fun listPage(schedules: Boolean, query: String, cursor: String? = null, selection: MobileListSelection = if (schedules) state.value.scheduleSelection else state.value.conversationSelection, api: MobileControlClient = client!!, owner: OwnerBinding = binding()): JsonElement {
        val resource = if (schedules) "schedules" else "conversations"
        val arguments = JsonObject(buildMap {
            putAll(selection.arguments(schedules))
            cursor?.let { put("cursor", JsonPrimitive(it)) }
        })
        return if (query.isEmpty()) {
            // Each argument is sent as text, so every value must be a JSON primitive or
            // jsonPrimitive throws.
            call { api.read(owner, listOf(resource), arguments.mapValues { it.value.jsonPrimitive.content }) }
        } else {
            // A search posts the same arguments as a JSON body, with the query added.
            call { api.search(owner, listOf(resource, "search"), JsonObject(arguments + ("query" to JsonPrimitive(query)))) }
        }
    }

    fun more(schedules: Boolean) = action {
        requireListCapability(schedules)
        val cached = if (schedules) state.value.scheduleCursor else state.value.conversationCursor
        // A null cursor means there are no more pages, so nothing is requested.
        val requested = cached ?: return@action
        // The query and selection are captured once, so the cached page and the fetch both use the
        // values the cursor belongs to.
        val queriedText = if (schedules) state.value.scheduleQuery else state.value.conversationQuery
        val queriedSelection = if (schedules) state.value.scheduleSelection else state.value.conversationSelection
        restoreCachedListPage(schedules, queriedText, queriedSelection, requested, true)
        try {
            fetchAndApplyListPage(schedules, queriedText, queriedSelection, requested, append = true)
        } catch (error: MobileApiException) {
            // Only code cursor_expired with status 410 is recovered; any other failure propagates.
            if (error.code != "cursor_expired" || error.status != 410) throw error
            // An expired cursor restarts the list from its first page.
            mutable.update { if (schedules) it.copy(scheduleCursor = null) else it.copy(conversationCursor = null) }
            fetchAndApplyListPage(schedules, queriedText, queriedSelection)
        }
    }

    fun editSchedule(schedule: ScheduleSummary, onLoaded: () -> Unit = {}) = action {
        // The summary carries only the id, so the full schedule is fetched.
        val detailRaw = call { client!!.read(binding(), listOf("schedules", schedule.id)) }
        val detail = json.decodeFromJsonElement(Schedule.serializer(), detailRaw)
        previewCandidate = null
        mutable.update { it.copy(selectedSchedule = detail, preview = null) }
        onLoaded()
    }

    /**
     * Compares by JsonObject equality, so a rebuilt candidate with the same content also matches.
     */
    fun matchesPreview(candidate: JsonObject) = state.value.preview != null && candidate == previewCandidate

    fun clearSchedule() {
        previewCandidate = null
        mutable.update { it.copy(selectedSchedule = null, preview = null) }
    }

    /*
     * Drives the mobile screens' schedule, conversation-creation, turn and conversation-management
     * requests through one MutableStateFlow of MobileState, which callers observe read-only through
     * state. Each public operation runs its work inside action, reads the current owner and selection
     * from the flow, sends a request through client and writes results or failures back into the flow.
     * A schedule can be saved only after previewSchedule has stored the exact candidate it previewed,
     * so preview must come before save. Conversation creation keeps a pending draft in the state, and
     * createConversationSubmission reuses a created conversation for a repeat with identical inputs.
     */
    fun previewSchedule(candidate: JsonObject) = action {
        val body = call { client!!.search(binding(), listOf("schedules", "preview"), candidate) }
        val preview = json.decodeFromJsonElement<SchedulePreview>(body)
        // Stored only after decoding succeeds, so a failed decode leaves the earlier candidate and
        // preview paired.
        previewCandidate = candidate
        mutable.update { it.copy(preview = preview) }
    }

    fun saveSchedule(candidate: JsonObject, onSubmitted: () -> Unit) = action {
        // Only the candidate that produced the current preview may be saved.
        val preview = mutable.value.preview ?: throw MobileApiException("preview_expired", 422)
        // JsonObject equality compares every key and value, so any edited field after previewing
        // fails with preview_expired and needs a new preview.
        if (candidate != previewCandidate) {
            throw MobileApiException("preview_expired", 422)
        }
        val existing = mutable.value.selectedSchedule
        // Map plus replaces an existing previewRevision key rather than duplicating it.
        val body = JsonObject(candidate + ("previewRevision" to JsonPrimitive(preview.previewRevision)))
        val path = listOf("schedules") + (if (existing == null) emptyList() else listOf(existing.id))
        // With no selected schedule this is POST to schedules with no revision; with a selected
        // schedule whose id is s1 it is PATCH to schedules/s1 carrying that schedule's revision.
        submit(path, body, existing?.revision, if (existing == null) "POST" else "PATCH", if (existing == null) "createSchedule" else "patchSchedule")
        clearSchedule()
        // Reached only after a successful submit and clearSchedule, so a failed save never calls
        // onSubmitted; the callback runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            onSubmitted()
        }
    }

    fun createConversation(title: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) {
        // An empty prompt is blank, so no first turn is sent.
        createConversation(title, "", policy, onSubmitted)
    }

    fun createConversation(title: String, prompt: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) = action {
        createConversationSubmission(prompt, title, policy, onSubmitted)
    }

    /**
     * The creation UI is reopened only when a draft exists.
     */
    fun resumeCreation() = mutable.update { it.copy(creationVisible = it.creation != null) }

    // A stored draft is only retried while it still belongs to the current owner, space and data epoch.
    fun retryCreation() {
        // On any mismatch, or with no owner, the draft stays as it is and nothing is sent.
        mutable.value.creation?.let { draft ->
            mutable.value.owner
                ?.takeIf {
                    draft.ownerId == it.ownerId &&
                        draft.spaceId == it.spaceId &&
                        draft.epoch == it.dataEpoch
                }
                ?.let { createConversation(draft.title, draft.prompt, draft.policy) }
        }
    }

    fun composerDraft(text: String) = mutable.update { it.copy(composerDraft = text) }

    fun advance(text: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) {
        val state = mutable.value
        val conversation = state.selected ?: return
        // No selection, a busy state, blank text or a conversation with active runs returns
        // silently before anything is staged.
        if (state.busy || text.isBlank() || conversation.activeRunIds.isNotEmpty()) return
        // The message is staged and the composer cleared before the request, and onSubmitted runs
        // synchronously on the caller's thread.
        val local = stagePendingMessage(conversation.id, text)
        mutable.update { it.copy(composerDraft = "") }
        onSubmitted()
        action {
            try {
                val body = buildJsonObject {
                    put("text", text)
                    put("executionPolicyId", policy.id)
                    policy.projectId?.let { put("projectId", it) }
                }
                submit(listOf("conversations", conversation.id, "turns"), body, conversation.revision, expectedAction = "createTurn")
                markPendingMessage(local.id, "accepted")
            } catch (e: Exception) {
                // reconciliation_required marks the staged message uncertain and other errors mark
                // it failed; rethrowing lets action still see the failure.
                markPendingMessage(local.id, if (errorCode(e) == "reconciliation_required") "uncertain" else "failed")
                throw e
            }
        }
    }

    fun manageConversation(conversation: Conversation, field: String, value: Boolean) = action {
        // Only pinned and archived can be changed; the extension sends them as one PATCH.
        patchConversation(field, conversation, value)
    }

    /**
     * Passes only for the selected conversation when it allows manage and the owner holds
     * conversation:manage; with no owner the capability list is empty, so scope_denied 403 is
     * thrown.
     */
    internal fun requireConversationManagement(conversation: Conversation) {
        val selected = mutable.value.selected
        if (selected?.id != conversation.id ||
            "manage" !in selected.allowedActions ||
            "conversation:manage" !in (mutable.value.owner?.capabilities ?: emptyList())
        ) throw MobileApiException("scope_denied", 403)
    }

    /*
     * Checks conversation, run and schedule actions against the current state before sending each one
     * through submit inside action. Bad input or missing rights throw a MobileApiException with an
     * error code and status before submit is reached. Rename and project changes send a PATCH that
     * carries the conversation's revision. They read navigationVersion before submitting, so their
     * callback runs only if that value is unchanged and the same conversation is still selected
     * afterwards.
     */
    fun renameConversation(
        conversation: Conversation,
        title: String,
        onSubmitted: () -> Unit,
    ) = action {
        requireConversationManagement(conversation)
        val normalized = title.trim()
        // Code points are counted, so a surrogate-pair emoji counts as one; for example, 160 emoji
        // pass even though their length is 320. The blank check already rules out zero.
        if (normalized.isBlank() || normalized.codePointCount(0, normalized.length) !in 1..160) {
            throw MobileApiException("invalid_input", 422)
        }
        val version = navigationVersion
        submit(
            listOf("conversations", conversation.id),
            buildJsonObject {
                put("title", normalized)
            },
            conversation.revision,
            method = "PATCH",
            expectedAction = "patchConversation",
        )
        // Only report back if the user has not navigated away in the meantime.
        if (
            version == navigationVersion &&
            this@MobileViewModel.state.value.selected?.id == conversation.id
        ) {
            onSubmitted()
        }
    }

    fun changeConversationProject(
        conversation: Conversation,
        projectId: String?,
        onSubmitted: () -> Unit = {},
    ) = action {
        requireConversationManagement(conversation)
        val selected = state.value.selected!!
        if (selected.sourceKind != "runtime_conversation") {
            throw MobileApiException("requires_owner_action", 403)
        }
        if (selected.activeRunIds.isNotEmpty()) throw MobileApiException("run_active", 409)
        // Choosing the current project, including null when there is none, is rejected as a no-op.
        if (projectId == conversation.projectId) throw MobileApiException("invalid_input", 422)
        if (projectId != null) {
            try {
                // An IllegalArgumentException from checkId becomes the same 422 as other bad
                // input.
                checkId(projectId)
            } catch (e: IllegalArgumentException) {
                throw MobileApiException("invalid_input", 422)
            }
            if (state.value.projects.none { it.id == projectId }) {
                throw MobileApiException("resource_not_found", 404)
            }
        }
        val version = navigationVersion
        submit(
            listOf("conversations", conversation.id),
            buildJsonObject {
                // A null projectId is sent as an explicit JSON null, so the field is present with
                // a null value rather than omitted.
                put("projectId", projectId?.let { JsonPrimitive(it) } ?: JsonNull)
            },
            conversation.revision,
            method = "PATCH",
            expectedAction = "patchConversation",
        )
        // Only report back if the user has not navigated away in the meantime.
        if (
            version == navigationVersion &&
            this@MobileViewModel.state.value.selected?.id == conversation.id
        ) {
            onSubmitted()
        }
    }

    fun cancelRun(runId: String) = action {
        // Either capability allows the attempt; the run and schedule checks below decide whether
        // it proceeds.
        if (state.value.owner?.capabilities.orEmpty()
            .none { it == "conversation:advance" || it == "schedule:cancel" }
        ) {
            throw MobileApiException("scope_denied", 403)
        }
        val canCancelRun = state.value.runs
            .any { it.runId == runId && "cancel" in it.allowedActions }
        // The comparison with true turns a missing viewed schedule into false.
        val canCancelSchedule = state.value.viewedSchedule
            ?.let { runId in it.activeRunIds && "cancel" in it.allowedActions } == true
        if (!canCancelRun && !canCancelSchedule) throw MobileApiException("requires_owner_action", 403)
        submit(listOf("runs", runId, "cancel"), JsonObject(emptyMap()), expectedAction = "cancelRun")
    }

    /**
     * actionName is the wire name; runScheduleAction checks it and builds the request and the
     * expected action from it.
     */
    fun scheduleAction(schedule: ScheduleSummary, actionName: String) = action {
        runScheduleAction(actionName, schedule)
    }

    /*
     * Sends owner-bound changes to the control service so that a retried request never applies twice.
     * `submit` first rejects requests locally: demo or cached-owner mode, a malformed revision, bad
     * ids, an oversize body or a schema mismatch. It then keys the request by a fingerprint in
     * `pendingMutations`, so a repeat of the same target reuses the stored mutation id and is looked
     * up rather than sent again. Each returned receipt is checked against the request, added to the
     * `operations` in `mutable`, and its pending entry is cleared once the status settles.
     */
    /**
     * Checks a request, queues it as a pending mutation, sends it and reads back its operation receipt.
     * A mutation already pending for the same target is looked up instead of being sent again.
     */
    suspend fun submit(
        suffix: List<String>,
        body: JsonObject?,
        revision: String? = null,
        method: String = "POST",
        expectedAction: String
    ): OperationReceipt {
        if (state.value.demo)
            throw MobileApiException("requires_owner_action", 0)
        if (state.value.ownerCacheOnly)
            throw MobileApiException("owner_offline", 0)
        // The revision must be a decimal of up to 64 digits with no leading zero: "0" and "42"
        // pass, "007" fails.
        if (revision != null &&
            !Regex("^(0|[1-9][0-9]{0,63})\$")
                .matches(revision)
        )
            throw MobileApiException("invalid_input", 422)
        try {
            suffix.forEach(::checkId)
        } catch (_: IllegalArgumentException) {
            throw MobileApiException("invalid_input", 422)
        }
        val bodyText = body?.toString()
        // The body's size in bytes is capped by the smaller of 256 KiB and the owner's
        // `maxRequestBytes`. An owner limit of 100000 allows 100000 bytes; with no limit the cap
        // is 262144.
        if ((bodyText?.toByteArray()?.size
                ?: 0) > minOf(
                256L * 1024L,
                state.value.owner?.limits?.maxRequestBytes
                    ?: (256L * 1024L)
            )
        )
            throw MobileApiException(
                "payload_too_large",
                422
            )
        // For example, "createTurn" is checked against "CreateTurnInput", and any action outside
        // the five listed uses "ActionInput". A schema failure is always reported as
        // invalid_input.
        body?.let { value ->
            val schemaName =
                if (expectedAction in setOf(
                        "createConversation",
                        "patchConversation",
                        "createTurn",
                        "createSchedule",
                        "patchSchedule"
                    )
                ) "${expectedAction.replaceFirstChar { it.uppercase() }}Input"
                else "ActionInput"
            try {
                validateMobileSchema(
                    schemaName,
                    value
                )
            } catch (_: MobileApiException) {
                throw MobileApiException(
                    "invalid_input",
                    422
                )
            }
        }
        val owner = binding()
        val deviceId = credentials?.deviceId
            ?: throw MobileApiException(
                "credential_expired",
                401
            )
        // The epoch is stored with a new pending entry, so a later retry of that entry is refused
        // if the owner's epoch has changed since.
        val dataEpoch = state.value.owner!!.dataEpoch
        val fingerprint = JsonArray(
            listOf(
                owner.ownerId,
                owner.spaceId,
                deviceId,
                method,
                expectedAction
            ).map { JsonPrimitive(it) } +
                    suffix.map { JsonPrimitive(it) }
        ).toString()
        val cachedPending =
            pendingMutations[fingerprint]
        if (cachedPending != null && cachedPending.epoch != dataEpoch) throw MobileApiException(
            "reconciliation_required",
            409
        )
        if (cachedPending == null && pendingMutations.size >= 32) throw MobileApiException(
            "reconciliation_required",
            409
        )
        val pending = cachedPending ?: PendingMutation(
            MobileControlClient.newMutationId(),
            owner,
            deviceId,
            dataEpoch,
            suffix.toList(),
            bodyText?.let { json.parseToJsonElement(it).jsonObject },
            revision,
            method,
            expectedAction
        ).also { pendingMutations[fingerprint] = it }
        val mutationId = pending.mutationId
        // A retry of a cached entry never resends. It only asks the service for the outcome of the
        // stored mutation id.
        val receipt = if (cachedPending != null) lookupMutation(pending) else try {
            val result = call {
                client!!.write(
                    owner,
                    suffix,
                    pending.body,
                    mutationId,
                    revision,
                    method
                )
            }
            validateMobileSchema("OperationReceipt", result)
            json.decodeFromJsonElement<OperationReceipt>(result)
        } catch (error: IOException) {
            // A definite rejection with one of these codes drops the entry, so the next submit
            // gets a new mutation id. Any other IOException leaves the outcome unknown, so the
            // stored mutation is looked up instead.
            if (error is MobileApiException) {
                if (error.code in setOf(
                        "revision_conflict",
                        "invalid_input",
                        "revision_required",
                        "scope_denied",
                        "resource_not_found",
                        "run_active",
                        "project_binding_conflict",
                        "unverified_policy",
                        "policy_revoked"
                    )
                ) pendingMutations.remove(fingerprint)
                throw error
            }
            lookupMutation(pending)
        }
        // The receipt must carry the same mutation id, device and action as the request, or it is
        // treated as belonging to another request.
        if (receipt.clientMutationId != mutationId ||
            receipt.deviceId != credentials?.deviceId ||
            receipt.action != expectedAction
        )
            throw MobileApiException(
                "protocol_incompatible",
                0
            )
        // For these two actions, `suffix[1]` is the id of the conversation or run, and the
        // receipt's resource must point back to it.
        if (expectedAction == "patchConversation" && (receipt.resourceRef?.type != "conversation" || receipt.resourceRef?.id != suffix[1])) throw MobileApiException(
            "protocol_incompatible",
            0
        )
        if (expectedAction == "cancelRun" && (receipt.resourceRef?.type != "run" || receipt.resourceRef?.id != suffix[1])) throw MobileApiException(
            "protocol_incompatible",
            0
        )
        // The receipt is put at the front of the list, and any older entry with the same
        // `operationId` is removed, so each operation appears once.
        mutable.update {
            it.copy(
                operations = listOf(receipt) +
                        it.operations.filterNot { operation -> operation.operationId == receipt.operationId }
            )
        }
        // Other statuses, including reconciliation_required, keep the entry, so a later call looks
        // it up again.
        if (receipt.status in setOf(
                "accepted",
                "applying",
                "applied",
                "rejected"
            )
        ) pendingMutations.remove(fingerprint)
        if (receipt.status == "rejected") throw MobileApiException(
            receipt.error?.code ?: "requires_owner_action",
            422,
            receipt.error?.requestId
        )
        if (receipt.status == "reconciliation_required") throw MobileApiException(
            "reconciliation_required",
            409
        )
        // The receipt settled the first submission, so it does not reflect a body or revision that
        // differs from the stored one.
        if (cachedPending != null && (pending.body != body || pending.revision != revision)) throw MobileApiException(
            "original_submission_resolved",
            409
        )
        return receipt
    }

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
    // Reads the receipt recorded for the pending mutation's client mutation id.
    private suspend fun lookupMutation(pending: PendingMutation): OperationReceipt {
        // The caught error is kept so the code after the try can choose between rethrowing it and
        // reporting reconciliation_required.
        var failure: IOException? = null
        val operations = try {
            call {
                client!!.read(
                    binding = pending.binding,
                    suffix = listOf("operations"),
                    query = mapOf("clientMutationId" to pending.mutationId),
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
            operations.items.any { item -> item.clientMutationId != pending.mutationId }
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
                    id = "demo-$index",
                    sourceKind = "runtime_conversation",
                    title = title,
                    runtimeId = "demo-runtime",
                    pinned = false,
                    archived = false,
                    revision = "1",
                    activeRunIds = if (index == 0) listOf("demo-run") else emptyList(),
                    lastMessageSeq = "0",
                    lastReadMessageSeq = "0",
                    activity = "idle",
                    createdAt = time,
                    updatedAt = time,
                    allowedActions = emptyList(),
                )
            }
        // The index chooses each variant. Index 1 gets the weekly cron "0 17 * * 5", enabled false
        // and status paused. Indexes 0 and 2 use the weekday cron and are enabled, with status
        // enabled and blocked.
        val schedules = listOf("每日工作摘要", "每周项目回顾", "远程运行巡检")
            .mapIndexed { index, title ->
                ScheduleSummary(
                    id = "demo-schedule-$index",
                    name = title,
                    runtimeId = "demo-runtime",
                    scheduleExpression = if (index == 1) "0 17 * * 5" else "0 9 * * 1-5",
                    schedulerTimeZone = "Asia/Shanghai",
                    enabled = index != 1,
                    effectiveState = listOf("enabled", "paused", "blocked")[index],
                    concurrencyPolicy = "skip",
                    timeoutMs = 300_000L,
                    activeRunIds = emptyList(),
                    pendingCount = 0L,
                    revision = "1",
                    allowedActions = emptyList(),
                )
            }
        val runtimes = listOf(
            Runtime(
                id = "demo-runtime",
                name = "Demo Runtime",
                category = "local",
                healthy = false,
                capabilities = listOf("read"),
                allowedActions = emptyList(),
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
                demo = true,
            )
        }
    }

    /**
     * eventReadRetries holds one of these per key, with the failure count and the elapsed-time
     * mark for the next attempt. clearConnection clears them.
     */
    private data class EventReadRetry(val failures: Int, val retryAtElapsedMs: Long)

    // Data holder for a queued change.
    private data class PendingMutation(
        val mutationId: String,
        val binding: OwnerBinding,
        val deviceId: String,
        val epoch: String,
        val suffix: List<String>,
        val body: JsonObject?,
        val revision: String?,
        val method: String,
        val action: String,
    )

}
