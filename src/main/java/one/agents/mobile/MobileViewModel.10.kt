/*
 * Keeps the screen state in a MutableStateFlow that is exposed read-only as state, and reads owner
 * data through MobileControlClient on the IO dispatcher. Responses are checked against named
 * schemas, and exceptions are turned into string error codes. Before an async request, the code
 * records the generation, the client and the credentials. The result is applied only if all three
 * still match afterwards. Cache keys combine the endpoint, owner, space, device and grant
 * revision.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.DeviceGrant
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    internal var client: MobileControlClient? = null
    private val preferences: DevicePreferences
    private val localCache: MobileCacheRepository
    private var credentials: Credentials? = null
    /**
     * When set, cacheIdentity uses this instead of credentials.grantRevision.
     * clearCachedOwnerPresentation resets it to null.
     */
    private var observedGrantRevision: String? = null
    internal val mutable: MutableStateFlow<MobileState>
    val state: StateFlow<MobileState>
    /**
     * readCurrentDeviceLabel captures this before its request and applies the result only if the
     * value is unchanged afterwards.
     */
    internal var generation: Int = 0
    internal val json: Json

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
            items += pageItems
            cursor = next
        } while (cursor != null)
        return items
    }

    /**
     * Wipes the owner lists and detail views and closes the editors. Because observedGrantRevision
     * is cleared, the next cacheIdentity falls back to the credentials' revision.
     */
    private fun clearCachedOwnerPresentation() {
        preferences.clearLastOwnerContext()
        observedGrantRevision = null
        mutable.update {
            it.copy(
                dataEpoch = null,
                conversations = emptyList(),
                schedules = emptyList(),
                notifications = emptyList(),
                detailTrace = emptyList(),
                detail = null,
                showConversationSettings = false,
                showConversationEditor = false,
                selectedScheduleExecution = null,
                showScheduleEditor = false,
                showScheduleDetail = false,
                scheduleExecutions = emptyList(),
                selectedPrivateSchedule = null,
                privateSchedules = emptyList(),
            )
        }
    }

    internal suspend fun readCurrentDeviceLabel() {
        // Returns silently when there is no client or no device id.
        val api = client ?: return
        val expectedDeviceId = credentials?.deviceId ?: return
        val epoch = generation
        try {
            val value = call { api.currentDevice() }
            validateMobileSchema("DeviceGrant", value)
            val grant = json.decodeFromJsonElement<DeviceGrant>(value)
            // Drops the result if the connection changed during the request, or if the grant is
            // for another device or is revoked.
            if (epoch == generation && client === api && credentials?.deviceId == expectedDeviceId &&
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
            if (authenticationFailure(error) && epoch == generation && client === api) clearConnection()
        }
    }

    fun renameComputer(value: String) {
        val ownerId = state.value.owner?.ownerId ?: return
        // Trims, then keeps at most 80 characters, so "  Desk  " becomes "Desk". Does nothing when
        // no owner is selected.
        val name = value.trim().take(80)
        preferences.renameComputer(ownerId, name)
        mutable.update { it.copy(computerName = name) }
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
                kind = if (schedules) "schedules" else "conversations",
                query = query,
                selection = selection.arguments(schedules).toSortedMap().map { (name, item) ->
                    name to item.toString()
                },
                requestedCursor = requestedCursor,
            )
        }.getOrNull()
    }

}
