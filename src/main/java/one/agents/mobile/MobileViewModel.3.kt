/*
 * Loads a runtime's avatar bitmap for the current owner through three tiers: an in-memory
 * AvatarCache, a persisted private-avatar presentation that is verified again before decoding, and
 * a network read that is hashed, packaged, verified and saved. A single-permit semaphore
 * serializes the persisted and network tiers. current() is checked again after each suspension, so
 * a result is dropped once the source or the runtime's avatar reference changes.
 */
package one.agents.mobile

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Runtime
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.net.verifyRuntimeAvatar

class MobileViewModel(application: Application) : AndroidViewModel(application) {
  private val state: StateFlow<MobileState> = stateStore.state

  // Runtime avatars are keyed by stable local identifiers so a refreshed owner
  // or grant can miss the cache cleanly.
  private val avatarCache = AvatarCache()

  // Keep private avatar transfer serialized at the ViewModel boundary.
  private val avatarReads = Semaphore(1)

  // Loads a runtime's avatar, reusing cached copies where possible and fetching,
  // decoding and saving it otherwise.
  internal suspend fun loadRuntimeAvatar(runtime: Runtime): Bitmap? {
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
          api.readRuntimeAvatar(
            owner.spaceId,
            owner.dataEpoch,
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

}
