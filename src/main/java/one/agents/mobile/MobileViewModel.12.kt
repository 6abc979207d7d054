/*
 * Restores and saves conversation and schedule detail screens through a local page cache keyed by
 * owner and item id, and publishes the results into the shared MobileState flow. The restore
 * methods read a cached JSON payload, decode it and check it against the requested id. They apply
 * it only if navigationVersion still equals the version the caller captured, so a restore that
 * finishes after the user has navigated away returns false and leaves state untouched.
 * persistConversationDetail writes the same payload shape that restoreConversationDetail reads,
 * tagged with the current grant revision. Cache failures surface as storageError instead of being
 * thrown, while cancellation is always rethrown.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.contract.Schedule
import one.agents.mobile.net.MobileApiException

class MobileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Compared against the version argument of both restore methods; any difference means the
     * restored data belongs to an earlier screen.
     */
    internal var navigationVersion: Int = 0
    private val localCache: MobileCacheRepository
    private var credentials: Credentials? = null
    internal val json: Json
    internal val mutable: MutableStateFlow<MobileState>
    private val state: StateFlow<MobileState>
    /**
     * When persisting, this takes precedence over the grant revision held in credentials.
     */
    private var observedGrantRevision: String? = null

    private suspend fun restoreConversationDetail(
        id: String,
        version: Int
    ): Boolean {
        val owner = state.value.owner ?: return false
        // A null identity means there is no cache slot for this owner and id, so the restore
        // reports false without setting storageError.
        val identity = detailCacheIdentity(owner, "conversation-detail", id) ?: return false
        val (protectedKey, key) = identity
        return try {
            val cached = localCache.readPage(protectedKey, key) ?: return false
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
            // below, so it ends as storageError "cache_unavailable" and false.
            if (detail.id != id) throw MobileApiException("protocol_incompatible", 0)
            validateMessagePage(id, page)
            // Checked only after the decoding and validation work is done. For example, if the
            // caller captured version 3 and navigation moved it to 4, the result is dropped even
            // though it is valid.
            if (version != navigationVersion) return false
            mutable.update { state ->
                state.copy(
                    messages = page.items,
                    currentConversationDetail = detail,
                    pendingMessages = reconcilePending(state.pendingMessages, page.items),
                    hasMoreOlderMessages = page.hasMoreBefore,
                    resumeSnapshotCursor = page.snapshotCursor,
                    resumeSnapshotRevision = page.snapshotRevision,
                    olderMessagesError = null,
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
                state.copy(storageError = "cache_unavailable")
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
        val (protectedKey, key) = identity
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
                protectedKey = protectedKey,
                grantRevision = grant,
                key = key,
                payload = payload,
                revision = page.snapshotRevision,
                snapshotCursor = page.snapshotCursor,
                nextCursor = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
            // A successful write clears any earlier storage error.
            mutable.update { it.copy(storageError = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update { it.copy(storageError = "cache_unavailable") }
        }
    }

    private suspend fun restoreCachedScheduleDetail(id: String, version: Int): Boolean {
        val owner = state.value.owner ?: return false
        val identity = detailCacheIdentity(owner, "schedule-detail", id) ?: return false
        val (protectedKey, key) = identity
        return try {
            val cached = localCache.readPage(protectedKey, key) ?: return false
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
            // Clears conversation fields, the draft and the run list so the schedule screen does
            // not show data left over from another view.
            mutable.update { state ->
                state.copy(
                    messages = emptyList(),
                    currentConversationDetail = null,
                    scheduleDraft = null,
                    currentSchedule = schedule,
                    scheduleRuns = emptyList(),
                    scheduleRunsNextCursor = null,
                    scheduleError = null
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutable.update { state ->
                state.copy(storageError = "cache_unavailable")
            }
            false
        }
    }

}
