/*
 * Byte budgets are 100 MiB for cached content and 20 MiB for private avatars, plus a per-payload
 * encryption overhead.
 */
package one.agents.mobile.local

object MobileCacheBudget {
    /** Bytes allowed per payload for AES-GCM encryption overhead. */
    const val AES_GCM_OVERHEAD_BYTES: Long = 32
    const val CONTENT_BYTES: Long = 100L * 1024L * 1024L
    const val PRIVATE_AVATAR_BYTES: Long = 20L * 1024L * 1024L
}
