/*
 * Per-kind byte caps, defaulting to 100 MiB for content and 20 MiB for avatars. Values must be
 * positive.
 */
package one.agents.mobile.local

data class CacheBudgetLimits(
    val contentBytes: Long = 100L * 1024L * 1024L,
    val privateAvatarBytes: Long = 20L * 1024L * 1024L
) {
    init {
        require(contentBytes > 0L && privateAvatarBytes > 0L)
    }
}
