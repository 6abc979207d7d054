/*
 * Cache budget categories, each with a string key used in messages such as CacheBudgetExceeded.
 */
package one.agents.mobile.local

enum class CacheBudgetKind(val storageKey: String) {
    CONTENT("content"),
    PRIVATE_AVATAR("private_avatar")
}
