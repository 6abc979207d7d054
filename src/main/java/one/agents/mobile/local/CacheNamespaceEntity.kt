/*
 * Records a namespace's creation time and authorization revision.
 */
package one.agents.mobile.local

data class CacheNamespaceEntity(
    val namespaceId: String,
    val createdAt: Long,
    val authorizationRevision: String,
)
