/*
 * Per-kind byte caps, defaulting to 100 MiB for content and 20 MiB for avatars. Values must be
 * positive.
 */
package one.agents.mobile.local

data class CacheBudgetLimits(
    val contentBytes: Long = MobileCacheBudget.CONTENT_BYTES,
    val privateAvatarBytes: Long = MobileCacheBudget.PRIVATE_AVATAR_BYTES
) {
    init {
        require(contentBytes > 0L && privateAvatarBytes > 0L)
    }
}
