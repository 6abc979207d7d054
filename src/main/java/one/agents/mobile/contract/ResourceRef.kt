/*
 * Serializable resource reference made of a type string and an id that may be null.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class ResourceRef(
    val type: String,
    val id: String?,
)
