/*
 * Checks conversation, run and schedule actions against the current state before sending each one
 * through submit inside action. Bad input or missing rights throw a MobileApiException with an
 * error code and status before submit is reached. Rename and project changes send a PATCH that
 * carries the conversation's revision. They read navigationVersion before submitting, so their
 * callback runs only if that value is unchanged and the same conversation is still selected
 * afterwards.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.checkId

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read before a submit and compared after it; a different value means the callback is skipped.
     */
    internal var navigationVersion = 0

    fun renameConversation(
        conversation: Conversation,
        title: String,
        onSubmitted: () -> Unit,
    ) = action {
        requireConversationManagement(conversation)
        val normalized = title.trim()
        // Code points are counted, so a surrogate-pair emoji counts as one; for example, 160 emoji
        // pass even though their length is 320. The blank check already rules out zero.
        if (normalized.isBlank() || normalized.codePointCount(0, normalized.length) !in 1..160) {
            throw MobileApiException("invalid_input", 422)
        }
        val version = navigationVersion
        submit(
            listOf("conversations", conversation.id),
            buildJsonObject {
                put("title", normalized)
            },
            conversation.revision,
            method = "PATCH",
            expectedAction = "patchConversation",
        )
        // Only report back if the user has not navigated away in the meantime.
        if (
            version == navigationVersion &&
            this@MobileViewModel.state.value.selected?.id == conversation.id
        ) {
            onSubmitted()
        }
    }

    fun changeConversationProject(
        conversation: Conversation,
        projectId: String?,
        onSubmitted: () -> Unit = {},
    ) = action {
        requireConversationManagement(conversation)
        val selected = state.value.selected!!
        if (selected.sourceKind != "runtime_conversation") {
            throw MobileApiException("requires_owner_action", 403)
        }
        if (selected.activeRunIds.isNotEmpty()) throw MobileApiException("run_active", 409)
        // Choosing the current project, including null when there is none, is rejected as a no-op.
        if (projectId == conversation.projectId) throw MobileApiException("invalid_input", 422)
        if (projectId != null) {
            try {
                // An IllegalArgumentException from checkId becomes the same 422 as other bad
                // input.
                checkId(projectId)
            } catch (e: IllegalArgumentException) {
                throw MobileApiException("invalid_input", 422)
            }
            if (state.value.projects.none { it.id == projectId }) {
                throw MobileApiException("resource_not_found", 404)
            }
        }
        val version = navigationVersion
        submit(
            listOf("conversations", conversation.id),
            buildJsonObject {
                // A null projectId is sent as an explicit JSON null, so the field is present with
                // a null value rather than omitted.
                put("projectId", projectId?.let { JsonPrimitive(it) } ?: JsonNull)
            },
            conversation.revision,
            method = "PATCH",
            expectedAction = "patchConversation",
        )
        // Only report back if the user has not navigated away in the meantime.
        if (
            version == navigationVersion &&
            this@MobileViewModel.state.value.selected?.id == conversation.id
        ) {
            onSubmitted()
        }
    }

    fun cancelRun(runId: String) = action {
        // Either capability allows the attempt; the run and schedule checks below decide whether
        // it proceeds.
        if (state.value.owner?.capabilities.orEmpty()
            .none { it == "conversation:advance" || it == "schedule:cancel" }
        ) {
            throw MobileApiException("scope_denied", 403)
        }
        val canCancelRun = state.value.runs
            .any { it.runId == runId && "cancel" in it.allowedActions }
        // The comparison with true turns a missing viewed schedule into false.
        val canCancelSchedule = state.value.viewedSchedule
            ?.let { runId in it.activeRunIds && "cancel" in it.allowedActions } == true
        if (!canCancelRun && !canCancelSchedule) throw MobileApiException("requires_owner_action", 403)
        submit(listOf("runs", runId, "cancel"), JsonObject(emptyMap()), expectedAction = "cancelRun")
    }

    /**
     * actionName is used both as the last path segment and as the expected action, with no local
     * checks.
     */
    fun scheduleAction(schedule: ScheduleSummary, actionName: String) = action {
        submit(
            listOf("schedules", schedule.id, actionName),
            JsonObject(emptyMap()),
            expectedAction = actionName,
        )
    }
}
