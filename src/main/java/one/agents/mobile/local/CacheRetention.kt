/*
 * Retention classes for cache entries, each with its stored string key.
 */
package one.agents.mobile.local

enum class CacheRetention(val storageKey: String) {
    REBUILDABLE("rebuildable"),
    ACTIVE_WINDOW("active_window"),
    DURABLE_LOCAL("durable_local"),
}
