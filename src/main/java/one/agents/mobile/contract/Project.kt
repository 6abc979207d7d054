/*
 * Serializable project holding an id, a name and a list of execution policy ids.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
data class Project(val id: String, val name: String, val allowedExecutionPolicyIds: List<String>)
