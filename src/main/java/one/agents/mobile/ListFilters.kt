/*
 * Draws the filter controls above a schedule or conversation list: a row of state tabs that apply
 * a filter at once, and a project button that opens a dialog for a fuller choice. Both paths read
 * one selection out of MobileState and send a changed copy to model.selectListFilters, tagged with
 * the schedules flag so the model knows which list it belongs to. The dialog edits a private draft
 * and only calls apply when confirmed, passing a callback that sets the bar's open flag back to
 * false. Every control is disabled while state.busy is true or the owner lacks the read
 * capability.
 */
package one.agents.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import one.agents.mobile.contract.Project

@Composable
fun ListFilterBar(model: MobileViewModel, state: MobileState, schedules: Boolean) {
    // Schedules and conversations keep separate selections, so switching lists never carries a
    // filter across.
    val selection = if (schedules) state.scheduleSelection else state.conversationSelection
    // Keying remember on the owner, space, data epoch and list kind recreates the flag as false
    // when any of them changes, so an open dialog closes instead of editing a selection from a
    // different context.
    var open by remember(
        state.owner?.ownerId,
        state.owner?.spaceId,
        state.owner?.dataEpoch,
        schedules,
    ) { mutableStateOf(false) }
    // A null owner gives an empty capability set through orEmpty, so only demo mode enables the
    // controls then.
    val permitted = state.demo ||
        state.owner?.capabilities.orEmpty().contains(
            if (schedules) "schedule:read" else "conversation:read"
        )
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The tabs are a short subset of the states the dialog offers; each pair is a filter
            // key and its label resource.
            val stateTabs = (if (schedules) {
                listOf(
                    "all" to R.string.c_all,
                    "enabled" to R.string.state_enabled,
                    "paused" to R.string.state_paused,
                )
            } else {
                listOf(
                    "all" to R.string.c_all,
                    "active" to R.string.state_active,
                    "archive" to R.string.archived,
                )
            })
            stateTabs.forEach { (key, label) ->
                val active = if (key == "archive") selection.archived
                    else selection.state == key && !selection.archived
                Column {
                    // The copy keeps projectId, so a tab changes the state filter without dropping
                    // the chosen project.
                    TextButton(
                        onClick = {
                            // The archive tab selects archived items of every state.
                            model.selectListFilters(
                                selection.copy(
                                    state = if (key == "archive") "all" else key,
                                    archived = key == "archive",
                                ),
                                schedules,
                            )
                        },
                        enabled = permitted && !state.busy,
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(
                            stringResource(label),
                            color = if (active) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The underline is always drawn and only turns transparent, so every tab keeps
                    // the same height whether lit or not.
                    Box(
                        Modifier.width(24.dp).height(2.dp).background(
                            if (active) COrange else Color.Transparent,
                        )
                    )
                }
            }
            TextButton(onClick = { open = true }, enabled = permitted && !state.busy) {
                // A null projectId, or one that matches no loaded project, falls back to the
                // all-projects label.
                val selectedProject = state.projects.firstOrNull { it.id == selection.projectId }
                Text(selectedProject?.name ?: stringResource(R.string.all_projects))
            }
        }
    }
    if (open) {
        // The dialog starts from the live selection; the bar's selection only changes once the
        // model applies the result.
        ListFilterDialog(
            initial = selection,
            projects = state.projects,
            projectError = state.projectError,
            schedules = schedules,
            busy = state.busy,
            retryProjects = model::refreshProjects,
            close = { open = false },
            apply = { value ->
                model.selectListFilters(value, schedules) { open = false }
            },
            projectRequestId = state.projectError?.let {
                // This only runs while a project error is present, so the request id stays null in
                // the normal case.
                failureRequestId(state, "project", it)
            },
        )
    }
}

/**
 * Shows project, state and, for conversations, archive choices as radio options over a local draft
 * of the selection. Choices only change the draft; Apply hands it to apply, and Cancel or
 * dismissing calls close and discards it.
 */
@Composable
fun ListFilterDialog(
    initial: MobileListSelection,
    projects: List<Project>,
    projectError: String?,
    schedules: Boolean,
    busy: Boolean,
    retryProjects: () -> Unit,
    close: () -> Unit,
    apply: (MobileListSelection) -> Unit,
    projectRequestId: String? = null,
) {
    // The draft resets whenever initial changes, so an update to the selection while the dialog is
    // open replaces unsaved choices.
    var selected by remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(horizontal = 16.dp),
        title = { Text(stringResource(R.string.filters)) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.filter_project), style = MaterialTheme.typography.titleSmall)
                // Choosing all projects stores a null projectId, which is also what the project
                // button treats as no project filter.
                FilterOption(
                    label = stringResource(R.string.all_projects),
                    selected = selected.projectId == null,
                    enabled = !busy,
                    choose = { selected = selected.copy(projectId = null) },
                )
                projects.forEach { project ->
                    FilterOption(
                        label = project.name,
                        selected = selected.projectId == project.id,
                        enabled = !busy,
                        choose = { selected = selected.copy(projectId = project.id) },
                    )
                }
                // A projectId absent from the loaded list can come from a stale selection or a
                // catalog that failed to load. Apply stays disabled while this warning shows, so
                // the user must pick a listed project or all projects.
                if (selected.projectId != null && projects.none { it.id == selected.projectId }) {
                    Text(
                        stringResource(R.string.filter_project_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The retry button only asks the model to reload projects; the list and the error
                // update through the parameters.
                if (projectError != null) {
                    ErrorFeedback(
                        stringResource(R.string.project_catalog_failed, translatedError(projectError)),
                        projectRequestId,
                    )
                    TextButton(onClick = retryProjects, enabled = !busy) { Text(stringResource(R.string.retry)) }
                }
                HorizontalDivider()
                Text(stringResource(R.string.filter_state), style = MaterialTheme.typography.titleSmall)
                // Both lists begin with "all", the same key the tabs and the archive tab use for
                // no state filter.
                val states = if (schedules) {
                    listOf(
                        "all" to R.string.all_states,
                        "enabled" to R.string.state_enabled,
                        "paused" to R.string.state_paused,
                        "running" to R.string.state_running,
                        "blocked" to R.string.state_blocked,
                    )
                } else {
                    listOf(
                        "all" to R.string.all_states,
                        "active" to R.string.state_active,
                        "attention" to R.string.state_needs_attention,
                        "idle" to R.string.state_idle,
                    )
                }
                states.forEach { (key, label) ->
                    FilterOption(
                        label = stringResource(label),
                        selected = selected.state == key,
                        enabled = !busy,
                        choose = { selected = selected.copy(state = key) },
                    )
                }
                // Schedules have no archive choice here, so their draft keeps whatever archived
                // value it started with.
                if (!schedules) {
                    HorizontalDivider()
                    Text(stringResource(R.string.filter_archive), style = MaterialTheme.typography.titleSmall)
                    FilterOption(
                        label = stringResource(R.string.not_archived),
                        selected = !selected.archived,
                        enabled = !busy,
                        choose = { selected = selected.copy(archived = false) },
                    )
                    FilterOption(
                        label = stringResource(R.string.archived),
                        selected = selected.archived,
                        enabled = !busy,
                        choose = { selected = selected.copy(archived = true) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { apply(selected) },
                enabled = !busy && (selected.projectId == null ||
                    projects.any { it.id == selected.projectId })
            ) { Text(stringResource(R.string.apply)) }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(stringResource(R.string.cancel)) }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/**
 * One radio row. The row and the radio button both call choose, so tapping the label selects the
 * option too.
 */
@Composable
private fun FilterOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    choose: () -> Unit,
) {
    // The minimum height of 48 dp keeps each row a full-size touch target even with a short label.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled, onClick = choose),
    ) {
        RadioButton(selected = selected, onClick = choose, enabled = enabled)
        // The weight lets long labels wrap inside the row, and the top padding lines the text up
        // with the radio button.
        Text(
            label,
            Modifier.weight(1f).padding(top = 12.dp, end = 8.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
