/*
 * Holds a namespace's id, authorization revision and creation time, mirroring cache_namespaces.
 */
package one.agents.mobile.local

data class NamespaceInitialization(
    val namespaceId: String,
    val authorizationRevision: String,
    val createdAt: Long,
)
