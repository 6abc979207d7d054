/*
 * Caches list pages and builds cache keys for the mobile screens, which share one MobileState
 * flow. persistListPage checks that a server page has a snapshotRevision and then writes it under
 * the current owner's cache identity. restoreCachedListPage reads a page back and applies it only
 * if the owner space has not changed during the read. Missing identity data gives false or null
 * rather than an error. Cache errors set the "cache_unavailable" status, and cancellation is
 * always rethrown.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.net.MobileApiException

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = DevicePreferences(application)
    private val localCache = MobileCacheRepository(application)
    /**
     * Stays null until it is set, so detail keys cannot be built before then; it also supplies the
     * grant revision when observedGrantRevision is unset.
     */
    private var credentials: Credentials? = null
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()
    /**
     * Takes precedence over the credentials' grantRevision both when pages are written and when
     * detail keys are built.
     */
    private var observedGrantRevision: String? = null

    /**
     * Returns true only when a cached page for the unchanged owner space was applied; a missing
     * owner, identity or page returns false and leaves the restore flags untouched.
     */
    private suspend fun restoreCachedListPage(
        schedules: Boolean,
        query: String?,
        selection: MobileListSelection?,
        requestedCursor: String? = null,
        append: Boolean = false,
    ): Boolean {
        // Records the cache failure and still marks the list's cache step as done.
        fun markUnavailable(): Boolean {
            mutable.update { state ->
                val failed = state.copy(status = "cache_unavailable")
                if (schedules) {
                    failed.copy(schedulesCacheRestored = true)
                } else {
                    failed.copy(conversationsCacheRestored = true)
                }
            }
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
            // an older epoch, so it is dropped without setting the restore flag.
            if (
                current.ownerId != owner.ownerId ||
                current.spaceId != owner.spaceId ||
                current.dataEpoch != owner.dataEpoch
            ) {
                return false
            }
            // An exception while applying the page is handled like a read failure.
            applyListPage(schedules, cached.payload, query, selection, append)
            mutable.update { state ->
                if (schedules) {
                    state.copy(schedulesCacheRestored = true)
                } else {
                    state.copy(conversationsCacheRestored = true)
                }
            }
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
        query: String?,
        selection: MobileListSelection?,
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
            mutable.update { state -> state.copy(status = "cache_unavailable") }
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

}
