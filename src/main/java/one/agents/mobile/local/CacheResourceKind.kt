/*
 * Pairs each cached kind with a storage key and retention class.
 */
package one.agents.mobile.local

enum class CacheResourceKind(
    val storageKey: String,
    val retention: CacheRetention,
) {
    /**
     * Only drafts and pending submissions are DURABLE_LOCAL, and only messages and activity are
     * ACTIVE_WINDOW; every other kind is REBUILDABLE.
     */
    CONVERSATION("conversation", CacheRetention.REBUILDABLE),
    MESSAGE("message", CacheRetention.ACTIVE_WINDOW),
    ACTIVITY("activity", CacheRetention.ACTIVE_WINDOW),
    SCHEDULE("schedule", CacheRetention.REBUILDABLE),
    DIRECTORY_ENTRY("directory_entry", CacheRetention.REBUILDABLE),
    PRIVATE_AVATAR("private_avatar", CacheRetention.REBUILDABLE),
    DRAFT("draft", CacheRetention.DURABLE_LOCAL),
    PENDING_SUBMISSION("pending_submission", CacheRetention.DURABLE_LOCAL),
}
