/*
 * Row holding one feed's encrypted sync cursor within a namespace, plus its revision.
 */
package one.agents.mobile.local

data class EncryptedSyncCursorEntity(
    val namespaceId: String,
    val feedId: String,
    val revision: String,
    val encryptedCursor: ByteArray,
    val updatedAt: Long,
)
