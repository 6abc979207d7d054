/*
 * Row holding one encrypted resource, looked up by namespace, kind and id, with its retention
 * class.
 */
package one.agents.mobile.local

data class EncryptedCacheEntryEntity(
    val namespaceId: String,
    val resourceKind: String,
    val resourceId: String,
    val revision: String,
    val updatedAt: Long,
    val retentionClass: String,
    val encryptedPayload: ByteArray,
)
