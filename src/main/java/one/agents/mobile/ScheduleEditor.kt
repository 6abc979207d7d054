/*
 * Renders the schedule editor and the confirmation asked before a schedule action. The editor
 * starts from MobileState.selectedSchedule (set by editSchedule) or blank for a new schedule, and
 * builds one candidate JSON object from its name, prompt, timing options and execution policy. The
 * candidate is previewed first; save is offered only while the candidate still equals the one
 * that was previewed, and leaving the editor clears the selected schedule and its preview.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.ScheduleSummary

@Composable
fun ScheduleEditor(model: MobileViewModel, state: MobileState, close: () -> Unit) {
    val existing = state.selectedSchedule
    // The drafts start over when another schedule is loaded into the editor.
    var name by remember(existing?.id) { mutableStateOf(existing?.name.orEmpty()) }
    var prompt by remember(existing?.id) { mutableStateOf(existing?.prompt.orEmpty()) }
    var expression by remember(existing?.id) { mutableStateOf(existing?.scheduleExpression.orEmpty()) }
    // The timeout is edited in seconds and sent in milliseconds.
    var timeout by remember(existing?.id) { mutableStateOf(((existing?.timeoutMs ?: 300_000L) / 1000).toString()) }
    var concurrency by remember(existing?.id) { mutableStateOf(existing?.concurrencyPolicy ?: "skip") }
    var policy by remember(existing?.id) {
        mutableStateOf<ExecutionPolicy?>(
            existing?.let { schedule ->
                state.policies.firstOrNull {
                    it.id == schedule.executionPolicyId && it.runtimeId == schedule.runtimeId && it.projectId == schedule.projectId
                }
            },
        )
    }
    DisposableEffect(Unit) { onDispose { model.clearSchedule() } }
    // No candidate while a policy is missing or the timeout is not a whole number of seconds.
    val chosen = policy
    val seconds = timeout.trim().toLongOrNull()
    val candidate: JsonObject? = if (chosen == null || seconds == null) null else buildJsonObject {
        put("name", name.trim())
        put("prompt", prompt)
        put("runtimeId", chosen.runtimeId)
        chosen.projectId?.let { put("projectId", it) }
        put("executionPolicyId", chosen.id)
        put("scheduleExpression", expression.trim())
        put("schedulerTimeZone", existing?.schedulerTimeZone ?: state.owner?.schedulerTimeZone)
        put("enabled", existing?.enabled ?: true)
        put("concurrencyPolicy", concurrency)
        put("timeoutMs", seconds * 1000)
    }
    val previewed = candidate != null && model.matchesPreview(candidate)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("schedule-editor"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(if (existing == null) R.string.new_schedule else R.string.edit),
            style = MaterialTheme.typography.titleLarge,
        )
        CField(name, { name = it }, stringResource(R.string.name))
        CField(prompt, { prompt = it }, stringResource(R.string.prompt), minLines = 3)
        ScheduleTimingOptions(
            expression,
            { expression = it },
            timeout,
            { timeout = it },
            concurrency,
            { concurrency = it },
            state.language,
        )
        PolicySelector(state.policies, state, policy) { policy = it }
        state.preview?.let { preview ->
            Column(Modifier.testTag("schedule-preview"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(preview.description, style = MaterialTheme.typography.bodyMedium)
                preview.nextOccurrences.forEach {
                    Text(scheduleTime(it, preview.schedulerTimeZone, state.language), style = MaterialTheme.typography.bodySmall)
                }
                // A preview of an earlier candidate no longer vouches for the fields on screen.
                if (!previewed) {
                    Text(translatedError("preview_expired"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = close) { Text(stringResource(R.string.cancel)) }
            OutlinedButton(
                onClick = { candidate?.let(model::previewSchedule) },
                modifier = Modifier.testTag("schedule-preview-button"),
                enabled = candidate != null && !state.busy,
            ) { Text(stringResource(R.string.preview)) }
            Button(
                onClick = { candidate?.let { model.saveSchedule(it, close) } },
                modifier = Modifier.testTag("schedule-save"),
                enabled = previewed && !state.busy,
            ) { Text(stringResource(R.string.save)) }
        }
    }
}

/**
 * Asks before a schedule action with the action's own confirm text and runs it on confirm. An
 * action without its own text, or none at all, gets the general one.
 */
@Composable
fun ScheduleActionConfirmation(
    model: MobileViewModel,
    state: MobileState,
    pending: Pair<ScheduleSummary, String?>,
    close: () -> Unit,
) {
    val (schedule, action) = pending
    AlertDialog(
        onDismissRequest = close,
        title = { Text(schedule.name) },
        text = {
            Text(
                stringResource(
                    when (action) {
                        "pause" -> R.string.schedule_pause_confirm
                        "resume" -> R.string.schedule_resume_confirm
                        "trigger" -> R.string.schedule_trigger_confirm
                        "discard-pending" -> R.string.schedule_discard_confirm
                        "delete" -> R.string.schedule_delete_confirm
                        else -> R.string.schedule_action_confirm
                    },
                ),
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    action?.let { model.scheduleAction(schedule, it) }
                    close()
                },
                modifier = Modifier.testTag("schedule-action-confirm"),
                enabled = !state.busy,
            ) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(stringResource(R.string.cancel)) }
        },
    )
}
