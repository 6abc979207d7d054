/*
 * Carries one cache resource's plaintext with its namespace, kind, id, revision and update time.
 */
package one.agents.mobile.local

data class CacheEntryWrite(
    val namespaceId: String,
    val kind: CacheResourceKind,
    val resourceId: String,
    val revision: String,
    val updatedAt: Long,
    val plaintext: ByteArray,
)
