/*
 * Renders the detail screen for the schedule held in MobileState.viewedSchedule: its header facts,
 * prompt, definition, management controls and a paged run history. All data comes from the state
 * passed in, and user intents go out either through the MobileViewModel (cancelling runs, loading
 * more history) or through the onEdit and onAction callbacks supplied by the caller. Both control
 * groups are gated on the schedule's allowedActions combined with the owner's capabilities and are
 * disabled while state.busy is true. Event times are formatted with scheduleTime in the
 * scheduler's time zone and the state's language.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import one.agents.mobile.contract.ScheduleSummary

// Formats an ISO instant in the given zone and language; falls back to the raw value when it cannot be parsed.
fun scheduleTime(value: String, timeZone: String, language: String): String = try {
    // MEDIUM style picks the locale's own medium date-time pattern, and withZone makes the instant
    // appear in the scheduler's zone rather than the device's.
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(language))
        .withZone(ZoneId.of(timeZone))
        .format(Instant.parse(value))
} catch (e: Exception) {
    // ZoneId.of also throws on an unknown zone id, so a bad time zone takes this same fallback as
    // an unparseable instant.
    value
}

@Composable
fun ScheduleRunControls(
    activeRunIds: List<String>,
    allowedActions: List<String>,
    capabilities: List<String>,
    busy: Boolean,
    cancel: (String) -> Unit,
) {
    // Both checks must pass: the schedule must allow "cancel" and the owner must hold
    // "schedule:cancel". With a null owner the caller passes an empty list, so nothing is drawn.
    if ("cancel" !in allowedActions || "schedule:cancel" !in capabilities) return
    Column {
        // One stop button per active run; each button cancels only its own run id. An empty list
        // leaves an empty Column.
        for (runId in activeRunIds) {
            TextButton(
                onClick = { cancel(runId) },
                modifier = Modifier.testTag("schedule-stop-$runId"),
                enabled = !busy,
            ) { Text(stringResource(R.string.stop)) }
        }
    }
}

@Composable
fun ScheduleDetail(
    model: MobileViewModel,
    state: MobileState,
    onEdit: (ScheduleSummary) -> Unit,
    onAction: (ScheduleSummary, String) -> Unit,
) {
    // Returns without drawing anything when no schedule is being viewed.
    val schedule = state.viewedSchedule ?: return
    LazyColumn(
        Modifier.fillMaxSize().testTag("schedule-history"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(schedule.effectiveState.translatedState(), style = MaterialTheme.typography.titleMedium)
            // Shows the runtime's name when its id is in state.runtimes; otherwise the raw
            // runtimeId is displayed.
            Text(
                state.runtimes.firstOrNull { it.id == schedule.runtimeId }?.name ?: schedule.runtimeId,
                style = MaterialTheme.typography.bodyMedium,
            )
            ScheduleFrequency(schedule.scheduleExpression, state.language, false)
            Text(
                stringResource(R.string.frequency_owner_expression, schedule.scheduleExpression),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.owner_timezone, schedule.schedulerTimeZone),
                style = MaterialTheme.typography.bodySmall,
            )
            ScheduleMetadata(
                schedule.id,
                schedule.nextRunAt,
                schedule.schedulerTimeZone,
                schedule.recentExecution,
                state.language,
                false,
            )
            Text(stringResource(R.string.pending_count, schedule.pendingCount))
            ScheduleRunControls(
                activeRunIds = schedule.activeRunIds,
                allowedActions = schedule.allowedActions,
                capabilities = state.owner?.capabilities.orEmpty(),
                busy = state.busy,
                cancel = { model.cancelRun(it) },
            )
        }
        item {
            Text(
                stringResource(R.string.prompt),
                style = MaterialTheme.typography.labelLarge,
            )
            SelectionContainer {
                Text(schedule.prompt, style = MaterialTheme.typography.bodyLarge)
            }
        }
        item {
            ScheduleDefinition(schedule, state)
        }
        item {
            ScheduleManagementControls(
                allowedActions = schedule.allowedActions,
                pendingCount = schedule.pendingCount,
                capabilities = state.owner?.capabilities.orEmpty(),
                busy = state.busy,
                edit = { onEdit(scheduleDetailSummary(schedule)) },
                action = { code -> onAction(scheduleDetailSummary(schedule), code) },
            )
        }
        item {
            Text(stringResource(R.string.history), style = MaterialTheme.typography.titleMedium)
        }
        // A history load error is shown in place of the "no history" message and comes with the
        // request id that failureRequestId resolves for the "history" request.
        state.historyError?.let { error ->
            item {
                ErrorFeedback(error.translatedError(), failureRequestId(state, "history", error))
            }
        }
        // The empty message needs all three conditions, so it never appears while a load is in
        // flight or after a failed load.
        if (!state.busy && state.scheduleExecutions.isEmpty() && state.historyError == null) {
            item {
                Text(stringResource(R.string.no_history))
            }
        }
        // Execution ids serve as LazyColumn keys and must be unique across all loaded pages,
        // because Compose rejects duplicate keys.
        items(state.scheduleExecutions, key = { it.id }) { execution ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("schedule-execution-${execution.id}"),
            ) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ScheduleExecutionResult(execution)
                    execution.events.forEach { event ->
                        HorizontalDivider()
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Event times use the schedule's time zone, not the device's, so they
                            // match the owner's time zone shown in the header.
                            Text(scheduleTime(event.scheduledAt, schedule.schedulerTimeZone, state.language), style = MaterialTheme.typography.bodySmall)
                            Text(event.disposition.translatedDisposition(), style = MaterialTheme.typography.labelMedium)
                            // The message wins over the error. For example, a blank message with
                            // error "timeout" shows "timeout", and if both are null or blank no
                            // detail line is drawn.
                            val detail = listOf(event.message, event.error)
                                .firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) }
                            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
        // A non-null cursor means more history can be fetched. The button is disabled while busy,
        // so it cannot fire while another request is running.
        if (state.historyCursor != null) {
            item {
                TextButton(
                    onClick = model::moreScheduleHistory,
                    enabled = !state.busy,
                ) { Text(stringResource(R.string.load_more)) }
            }
        }
    }
}
