/*
 * Declares suspend storage operations over cache namespaces, encrypted entries and sync cursors.
 * Namespaces can be created or checked, entries and cursors are upserted as lists and read back by
 * key, and byte totals and deletions are scoped to one namespace.
 */
package one.agents.mobile.local

interface MobileCacheDao {
    suspend fun createNamespaceIfAbsent(namespace: CacheNamespaceEntity)

    suspend fun namespaceExists(namespaceId: String): Boolean

    suspend fun upsertEntries(entries: List<EncryptedCacheEntryEntity>)

    suspend fun upsertCursors(cursors: List<EncryptedSyncCursorEntity>)

    suspend fun entry(namespaceId: String, resourceKind: String, resourceId: String): EncryptedCacheEntryEntity?

    suspend fun cursor(namespaceId: String, feedId: String): EncryptedSyncCursorEntity?

    suspend fun contentBytes(namespaceId: String): Long

    suspend fun avatarBytes(namespaceId: String): Long

    suspend fun clearRebuildable(namespaceId: String)

    suspend fun deleteNamespace(namespaceId: String)
}
