/*
 * Holds one decrypted page with its applied sequence, next-page cursor and revision.
 */
package one.agents.mobile.local

data class CachedPagePayload(
    val plaintext: ByteArray,
    val appliedSequence: String,
    val cursor: ByteArray,
    val revision: String,
)
