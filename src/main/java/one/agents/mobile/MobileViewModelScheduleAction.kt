/*
 * Maps a schedule action to a request on schedules/{id}: delete sends DELETE with no body, and the
 * other actions POST an empty JSON object to schedules/{id}/{action}, passing the schedule's
 * revision.
 */
package one.agents.mobile

import kotlinx.serialization.json.JsonObject
import one.agents.mobile.contract.ScheduleSummary

internal suspend fun MobileViewModel.runScheduleAction(actionName: String, schedule: ScheduleSummary) {
    require(actionName in setOf("pause", "resume", "trigger", "discard-pending", "delete"))
    val path = listOf("schedules", schedule.id) +
        if (actionName == "delete") emptyList() else listOf(actionName)
    // The last argument comes from the action name, so discard-pending gives
    // discard_pendingSchedule.
    submit(
        path,
        if (actionName == "delete") null else JsonObject(emptyMap()),
        schedule.revision,
        if (actionName == "delete") "DELETE" else "POST",
        actionName.replace('-', '_') + "Schedule",
    )
}
