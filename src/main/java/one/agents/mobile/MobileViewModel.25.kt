/*
 * Holds the mobile control screen state in one MutableStateFlow, exposed read-only as state, and
 * changes it only through atomic update calls. Actions read JSON pages from a MobileControlClient
 * for the current owner binding, decode them with a lenient decoder, and write either the results
 * or a failure code back into that state. List paging keeps a cursor, query and selection for each
 * list. Schedule editing pairs selectedSchedule and preview with a privately held
 * previewCandidate.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Most actions dereference this with !!, so it must be set before any network action runs.
     */
    internal var client: MobileControlClient? = null
    /**
     * This and state.preview are cleared together in editSchedule and clearSchedule.
     */
    private var previewCandidate: JsonObject? = null
    /**
     * Extra fields from the server are skipped instead of failing decoding.
     */
    internal val json: Json = Json { ignoreUnknownKeys = true }
    internal val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable

    // Duplicate policy ids mean the server answered with an incompatible protocol.
    private suspend fun readPolicies(api: MobileControlClient, owner: OwnerBinding): List<ExecutionPolicy> {
        // For example, ids a, b, a give 2 distinct ids against 3 rows, so the check below throws.
        val rows = readEventPages(api, owner, "execution-policies", "ExecutionPolicyPage").map { json.decodeFromJsonElement(ExecutionPolicy.serializer(), it) }
        if (rows.distinctBy { it.id }.size != rows.size) throw MobileApiException("protocol_incompatible", status = 0)
        return rows
    }

    fun refreshProjects() = action {
        // Demo state makes no request and leaves the projects unchanged.
        if (state.value.demo) return@action
        readSection({ code, requestId -> mutable.update { withFailure(it.copy(projectError = code), "project", code, requestId) } }) {
            val pages = readEventPages(client!!, binding(), "projects", "ProjectPage")
            pages.map { json.decodeFromJsonElement(Project.serializer(), it) }
        }?.let { result -> mutable.update { it.copy(projects = result, projectError = null) } }
    }

    internal fun requireListCapability(schedules: Boolean) {
        val required = if (schedules) "schedule:read" else "conversation:read"
        if (required !in state.value.owner?.capabilities.orEmpty()) throw MobileApiException("scope_denied", status = 403)
    }

    /**
     * The default arguments read the current state and client each time the method is called.
     */
    private suspend fun listPage(schedules: Boolean, query: String, cursor: String? = null, selection: MobileListSelection = if (schedules) state.value.scheduleSelection else state.value.conversationSelection, api: MobileControlClient = client!!, owner: OwnerBinding = binding()): JsonElement {
        val resource = if (schedules) "schedules" else "conversations"
        val arguments = JsonObject(buildMap {
            putAll(selection.arguments(schedules))
            cursor?.let { put("cursor", JsonPrimitive(it)) }
        })
        return if (query.isEmpty()) {
            // Each argument is sent as text, so every value must be a JSON primitive or
            // jsonPrimitive throws.
            call { api.read(owner, listOf(resource), arguments.mapValues { it.value.jsonPrimitive.content }) }
        } else {
            // A search posts the same arguments as a JSON body, with the query added.
            call { api.search(owner, listOf(resource, "search"), JsonObject(arguments + ("query" to JsonPrimitive(query)))) }
        }
    }

    fun more(schedules: Boolean) = action {
        requireListCapability(schedules)
        val cached = if (schedules) state.value.scheduleCursor else state.value.conversationCursor
        // A null cursor means there are no more pages, so nothing is requested.
        val requested = cached ?: return@action
        // The query and selection are captured once, so the cached page and the fetch both use the
        // values the cursor belongs to.
        val queriedText = if (schedules) state.value.scheduleQuery else state.value.conversationQuery
        val queriedSelection = if (schedules) state.value.scheduleSelection else state.value.conversationSelection
        restoreCachedListPage(schedules, queriedText, queriedSelection, requested, true)
        try {
            fetchAndApplyListPage(schedules, queriedText, queriedSelection, requested, append = true)
        } catch (error: MobileApiException) {
            // Only code cursor_expired with status 410 is recovered; any other failure propagates.
            if (error.code != "cursor_expired" || error.status != 410) throw error
            // An expired cursor restarts the list from its first page.
            mutable.update { if (schedules) it.copy(scheduleCursor = null) else it.copy(conversationCursor = null) }
            fetchAndApplyListPage(schedules, queriedText, queriedSelection)
        }
    }

    fun editSchedule(schedule: ScheduleSummary, onLoaded: () -> Unit = {}) = action {
        // The summary carries only the id, so the full schedule is fetched.
        val schedulePage = call { client!!.read(binding(), listOf("schedules", schedule.id)) }
        val detail = json.decodeFromJsonElement(Schedule.serializer(), schedulePage)
        previewCandidate = null
        mutable.update { it.copy(selectedSchedule = detail, preview = null) }
        onLoaded()
    }

    /**
     * Compares by JsonObject equality, so a rebuilt candidate with the same content also matches.
     */
    fun matchesPreview(candidate: JsonObject) = state.value.preview != null && candidate == previewCandidate

    fun clearSchedule() {
        previewCandidate = null
        mutable.update { it.copy(selectedSchedule = null, preview = null) }
    }
}
