/*
 * Carries what is needed to store one feed's cursor at a given revision and sequence.
 */
package one.agents.mobile.local

data class CacheCursorWrite(
    val namespaceId: String,
    val feedId: String,
    val revision: String,
    val appliedSequence: String,
    val cursor: ByteArray,
    val updatedAt: Long,
)
