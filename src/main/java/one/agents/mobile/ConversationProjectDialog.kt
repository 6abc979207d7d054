/*
 * Lets the user move one conversation to another project from the catalog in state, or to no
 * project at all. The choice stays local to the dialog until Confirm is pressed. Confirm passes
 * the original conversation, the choice and close to model.changeConversationProject. Whether
 * Confirm is enabled is worked out from state on each recomposition. Errors on the whole screen
 * and errors loading the project catalog are shown inside the dialog, and the catalog error offers
 * a retry.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import one.agents.mobile.contract.Conversation

@Composable
fun ConversationProjectDialog(
    model: MobileViewModel,
    original: Conversation,
    state: MobileState,
    close: () -> Unit
) {
    // Keyed on both id and revision, so a new revision of the same conversation drops any unsaved
    // choice and starts again from its stored projectId.
    var selected by remember(original.id, original.revision) { mutableStateOf(original.projectId) }
    val current = state.selected
    // The dialog's conversation must be the one currently selected in state and must allow
    // "manage". A null owner gives an empty capability list, so it always fails this check.
    val permitted =
        current?.id == original.id &&
            "manage" in current.allowedActions &&
            "conversation:manage" in (state.owner?.capabilities.orEmpty())
    // A null current conversation, or null or empty activeRunIds, counts as not running.
    val running = !current?.activeRunIds.isNullOrEmpty()
    // If original.projectId is "a", choosing "a" keeps Confirm disabled. Choosing null is allowed
    // without a catalog check. Choosing "b" is allowed only while the catalog lists "b".
    val confirmEnabled =
        permitted &&
            !state.busy &&
            !running &&
            selected != original.projectId &&
            (selected == null || state.projects.any { project -> project.id == selected })

    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(horizontal = 16.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(stringResource(R.string.move_project)) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    stringResource(R.string.project_change_notice),
                    style = MaterialTheme.typography.bodySmall
                )
                state.error?.let { ErrorFeedback(translatedError(it), failureRequestId(state, "global", it)) }
                if (running) {
                    Text(
                        translatedError("run_active"),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The no-project row sets the choice to null. All rows are disabled while the
                // model is busy.
                ProjectChoice(
                    stringResource(R.string.no_project),
                    selected == null,
                    !state.busy
                ) { selected = null }
                state.projects.forEach { project ->
                    ProjectChoice(project.name, selected == project.id, !state.busy) {
                        selected = project.id
                    }
                }
                // The chosen project is no longer in the catalog.
                if (selected != null && state.projects.none { it.id == selected }) {
                    // This also shows when the conversation's own project has left the catalog.
                    // Confirm stays disabled until another option is picked.
                    Text(
                        stringResource(R.string.project_unavailable),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                state.projectError?.let {
                    ErrorFeedback(
                        stringResource(R.string.project_catalog_failed, translatedError(it)),
                        failureRequestId(state, "project", it)
                    )
                    // Reloads the catalog through the model and is disabled while a request is in
                    // progress.
                    TextButton(onClick = model::refreshProjects, enabled = !state.busy) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    model.changeConversationProject(original, selected, close)
                },
                enabled = confirmEnabled
            ) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = close) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

/**
 * Makes a single radio option. The whole row and the RadioButton both call choose and share one
 * enabled flag, so a tap anywhere in the at least 48dp row selects it. The label takes the
 * remaining width, and its 12dp top padding lines up a label that wraps across lines with the
 * top-aligned button.
 */
@Composable
private fun ProjectChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    choose: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = choose),
        verticalAlignment = Alignment.Top
    ) {
        RadioButton(
            selected = selected,
            onClick = choose,
            enabled = enabled
        )
        Text(
            label,
            Modifier
                .weight(1f)
                .padding(top = 12.dp, end = 8.dp)
        )
    }
}
