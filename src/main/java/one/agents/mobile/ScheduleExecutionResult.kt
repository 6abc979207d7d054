/*
 * Shows the outcome of one schedule execution inside the schedule detail's history: its status,
 * trigger, times, summary and restriction, and a button that opens the conversation the execution
 * wrote its result to. ScheduleDetail passes only the execution, so the activity's MobileViewModel
 * is fetched the way MainActivity does and its state is collected here.
 */
package one.agents.mobile

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import one.agents.mobile.contract.ScheduleExecution

@Composable
fun ScheduleExecutionResult(execution: ScheduleExecution) {
    val model = ViewModelProvider(LocalContext.current as ComponentActivity)[MobileViewModel::class.java]
    val state by model.state.collectAsState()
    // Times read in the viewed schedule's zone, like the history events below this block.
    val timeZone = state.viewedSchedule?.schedulerTimeZone.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "${execution.status.translatedState()} · ${execution.trigger.translatedDisposition()}",
            style = MaterialTheme.typography.labelLarge,
        )
        Text(scheduleTime(execution.triggeredAt, timeZone, state.language), style = MaterialTheme.typography.bodySmall)
        execution.completedAt?.let {
            Text(
                "${stringResource(R.string.run_completed_at)}: ${scheduleTime(it, timeZone, state.language)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        execution.summary?.takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        execution.restrictionReason?.let {
            Text(translatedError(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Only an execution that wrote to a conversation can open one.
        if (execution.conversationId != null) {
            TextButton(
                onClick = { model.openExecutionConversation(execution) },
                modifier = Modifier.testTag("schedule-execution-open-${execution.id}"),
                enabled = !state.busy,
            ) { Text(stringResource(R.string.open_result_conversation)) }
        }
    }
}
