/*
 * Reads the project list through the current client and binding, and throws a 401
 * credential_expired error when no client is connected.
 */
package one.agents.mobile

import one.agents.mobile.contract.Project
import one.agents.mobile.net.MobileApiException

private class ProjectsRefresher(private val model: MobileViewModel) {
    suspend fun refresh(): List<Project> {
        val client = model.client ?: throw MobileApiException("credential_expired", 401)
        return model.readProjects(client, model.binding())
    }
}
