/*
 * Stores the runtime and project directory lists as single cached JSON pages and restores them
 * into the observable state. presentationCacheIdentity builds the namespace and page key from the
 * endpoint, the owner, the space, the device, the grant revision and the data epoch.
 * savePresentation and cachedPresentation write and read a page's "items" array through that key.
 * restoreCachedDirectories validates and decodes both lists, then applies them only if nothing
 * changed while it was suspended.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * restoreCachedDirectories records this value before its suspending reads and discards its
   * results if the value differs afterwards.
   */
  internal var generation = 0
  private val preferences: DevicePreferences
  private val localCache: MobileCacheRepository
  private var credentials: Credentials? = null
  val json: Json
  val mutable: MutableStateFlow<MobileState>
  val state: StateFlow<MobileState>
  /**
   * When set, this must equal the credentials' grantRevision or the cache is skipped; when null,
   * the credentials' revision is used.
   */
  private var observedGrantRevision: String? = null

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
              if (current.ownerCacheOnly) runtime.copy(online = false, permissions = listOf("read")) else runtime
            } ?: current.runtimes,
          projects = projects ?: current.projects,
        )
      }
    }
  }
}
