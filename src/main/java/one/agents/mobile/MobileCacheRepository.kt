/*
 * Stores list and detail pages per cache namespace in the encrypted Room cache. A namespace is the
 * hash of endpoint, owner, space, device and grant revision, so a page written under one grant or
 * owner is never found under another. Each page is one entry, sealed with AES-GCM and bound to its
 * namespace, kind, id and revision, plus one cursor row holding the snapshot cursor and next-page
 * cursor, sealed the same way. A write that would pass the byte budget first drops rebuildable
 * entries and fails with CacheBudgetExceeded if that is not enough. Operations on one namespace
 * run one at a time.
 */
package one.agents.mobile

import android.app.Application
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import one.agents.mobile.local.AesGcmCacheCipher
import one.agents.mobile.local.CacheAssociatedData
import one.agents.mobile.local.CacheBudgetExceeded
import one.agents.mobile.local.CacheBudgetKind
import one.agents.mobile.local.CacheBudgetLimits
import one.agents.mobile.local.CacheNamespaceEntity
import one.agents.mobile.local.CacheNamespaceId
import one.agents.mobile.local.CacheNamespaceOperationLocks
import one.agents.mobile.local.CachePayloadCipher
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.local.CursorPayloadCodec
import one.agents.mobile.local.EncryptedCacheEntryEntity
import one.agents.mobile.local.EncryptedSyncCursorEntity
import one.agents.mobile.local.MobileCacheBudget
import one.agents.mobile.local.MobileCacheDatabase

/**
 * The public constructor uses the Android Keystore cipher and the default budget; the internal
 * one takes any cipher and limits.
 */
class MobileCacheRepository internal constructor(
    application: Application,
    private val cipher: CachePayloadCipher,
    private val limits: CacheBudgetLimits,
) {
    constructor(application: Application) : this(application, AesGcmCacheCipher(), CacheBudgetLimits())

    private val database = MobileCacheDatabase.open(application)
    private val dao = database.cacheDao()

    fun namespace(
        endpoint: String,
        ownerId: String,
        spaceId: String,
        deviceId: String,
        grantRevision: String,
    ): String = CacheNamespaceId.from(endpoint, ownerId, spaceId, deviceId, grantRevision).value

    /**
     * The key is a hash of every argument, so the stored id reveals neither a search query nor a
     * cursor, and each data epoch, section, resource, selection and cursor gets its own page.
     */
    internal fun pageKey(
        namespace: String,
        dataEpoch: String,
        section: String,
        resourceId: String?,
        selection: List<Pair<String, String>>,
        cursor: String?,
        resourceKind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY,
    ): MobileCachePageKey {
        val fields = listOf("agents-one-mobile-cache-page-v1", namespace, dataEpoch, section, resourceId, cursor) +
            selection.flatMap { (name, value) -> listOf(name, value) }
        val bytes = ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                fields.forEach { field ->
                    // A null is written as length -1, so it differs from an empty string.
                    val encoded = field?.toByteArray(Charsets.UTF_8)
                    output.writeInt(encoded?.size ?: -1)
                    encoded?.let(output::write)
                }
            }
            buffer.toByteArray()
        }
        val id = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { byte -> "%02x".format(Locale.ROOT, byte) }
        return MobileCachePageKey(resourceId = id, feedId = id, kind = resourceKind)
    }

    /** Null when the page or its cursor row is absent; a row that fails to decrypt throws. */
    internal suspend fun readPage(namespace: String, key: MobileCachePageKey): MobileCachePage? =
        CacheNamespaceOperationLocks.forNamespace(namespace).withLock {
            val entry = dao.entry(namespace, key.kind.storageKey, key.resourceId) ?: return null
            val cursor = dao.cursor(namespace, key.feedId) ?: return null
            val plaintext = cipher.decrypt(
                namespace,
                entry.encryptedPayload,
                CacheAssociatedData(namespace, key.kind.storageKey, key.resourceId, entry.revision).encode(),
            )
            val (appliedSequence, nextCursor) = CursorPayloadCodec.decode(
                cipher.decrypt(
                    namespace,
                    cursor.encryptedCursor,
                    CacheAssociatedData(namespace, CURSOR_RECORD, key.feedId, cursor.revision, "cursor").encode(),
                ),
            )
            MobileCachePage(
                payload = Json.parseToJsonElement(plaintext.toString(Charsets.UTF_8)),
                revision = entry.revision,
                appliedSequence = appliedSequence,
                // An empty cursor is how a missing next page is stored.
                nextCursor = nextCursor.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8),
            )
        }

    /**
     * Replaces the page and its cursor row. The snapshot cursor becomes the page's applied
     * sequence, and snapshotRevision its revision.
     */
    internal suspend fun writePage(
        namespace: String,
        grantRevision: String,
        pageKey: MobileCachePageKey,
        payload: JsonElement,
        snapshotRevision: String,
        snapshotCursor: String,
        nextCursor: String?,
        nowMillis: Long,
    ) {
        val plaintext = payload.toString().toByteArray(Charsets.UTF_8)
        val cursorPayload = CursorPayloadCodec.encode(
            snapshotCursor,
            nextCursor?.toByteArray(Charsets.UTF_8) ?: ByteArray(0),
        )
        CacheNamespaceOperationLocks.forNamespace(namespace).withLock {
            dao.createNamespaceIfAbsent(CacheNamespaceEntity(namespace, nowMillis, grantRevision))
            requireBudget(namespace, pageKey, plaintext.size + MobileCacheBudget.AES_GCM_OVERHEAD_BYTES)
            val kind = pageKey.kind
            val sealedPayload = cipher.encrypt(
                namespace,
                plaintext,
                CacheAssociatedData(namespace, kind.storageKey, pageKey.resourceId, snapshotRevision).encode(),
            )
            val sealedCursor = cipher.encrypt(
                namespace,
                cursorPayload,
                CacheAssociatedData(namespace, CURSOR_RECORD, pageKey.feedId, snapshotRevision, "cursor").encode(),
            )
            dao.upsertEntries(
                listOf(
                    EncryptedCacheEntryEntity(
                        namespaceId = namespace,
                        resourceKind = kind.storageKey,
                        resourceId = pageKey.resourceId,
                        revision = snapshotRevision,
                        updatedAt = nowMillis,
                        retentionClass = kind.retention.storageKey,
                        encryptedPayload = sealedPayload,
                    ),
                ),
            )
            dao.upsertCursors(
                listOf(EncryptedSyncCursorEntity(namespace, pageKey.feedId, snapshotRevision, sealedCursor, nowMillis)),
            )
        }
    }

    fun close() {
        database.close()
    }

    /**
     * Counts the namespace's stored bytes of the page's budget kind, less the entry being
     * replaced. Over the limit, rebuildable entries are dropped once before giving up.
     */
    private suspend fun requireBudget(namespace: String, key: MobileCachePageKey, bytes: Long) {
        val avatar = key.kind == CacheResourceKind.PRIVATE_AVATAR
        val limit = if (avatar) limits.privateAvatarBytes else limits.contentBytes
        suspend fun used(): Long {
            val stored = if (avatar) dao.avatarBytes(namespace) else dao.contentBytes(namespace)
            val replaced = dao.entry(namespace, key.kind.storageKey, key.resourceId)?.encryptedPayload?.size ?: 0
            return stored - replaced
        }
        if (used() + bytes <= limit) return
        dao.clearRebuildable(namespace)
        if (used() + bytes > limit) {
            throw CacheBudgetExceeded(if (avatar) CacheBudgetKind.PRIVATE_AVATAR else CacheBudgetKind.CONTENT)
        }
    }

    private companion object {
        const val CURSOR_RECORD = "sync_cursor"
    }
}
