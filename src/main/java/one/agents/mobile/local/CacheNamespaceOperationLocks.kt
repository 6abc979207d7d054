/*
 * Keeps one Mutex per namespace id; computeIfAbsent gives concurrent callers with the same id the
 * same Mutex, and entries are never removed.
 */
package one.agents.mobile.local

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/** Hands out one shared mutex per namespace so cache operations on it can be serialized. */
internal object CacheNamespaceOperationLocks {
    private val locks = ConcurrentHashMap<String, Mutex>()

    fun forNamespace(namespaceId: String): Mutex = locks.computeIfAbsent(namespaceId) { Mutex() }
}
