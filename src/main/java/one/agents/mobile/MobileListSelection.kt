/*
 * The filter chosen for the conversation or schedule list: a state key, the archive flag and an
 * optional project. It checks rows locally and turns itself into the list request's arguments.
 */
package one.agents.mobile

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ScheduleSummary

/**
 * The default selection shows every state of the unarchived rows of all projects. "all" matches any
 * state; other keys are a conversation's activity or a schedule's effectiveState.
 */
data class MobileListSelection(
    val state: String = "all",
    val archived: Boolean = false,
    val projectId: String? = null,
) {
    fun matches(conversation: Conversation): Boolean =
        conversation.archived == archived &&
            (projectId == null || conversation.projectId == projectId) &&
            (state == "all" || conversation.activity == state)

    /** Schedules are never archived, so an archived selection matches none. */
    fun matches(schedule: ScheduleSummary): Boolean =
        !archived &&
            (projectId == null || schedule.projectId == projectId) &&
            (state == "all" || schedule.effectiveState == state)

    /**
     * Primitive values only, since a list read sends them as query parameters; archived is left
     * out for schedules.
     */
    fun arguments(schedules: Boolean): Map<String, JsonElement> = buildMap {
        put("state", JsonPrimitive(state))
        if (!schedules) put("archived", JsonPrimitive(archived))
        projectId?.let { put("projectId", JsonPrimitive(it)) }
    }
}
