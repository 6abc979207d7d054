/*
 * Shows a schedule's metadata as a column: the next run time or a fallback line, then the latest
 * execution's status line, or a single notice when that status is missing or unknown. Times go
 * through scheduleTime with the given zone and language. Early returns keep later lines from
 * rendering once a notice is shown.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import one.agents.mobile.contract.ScheduleRecentExecution

/**
 * When compact is true, each variable-length line is cut to one line with an ellipsis; otherwise
 * lines wrap freely.
 */
@Composable
internal fun ScheduleMetadata(
    scheduleId: String,
    nextRunAt: String?,
    timeZone: String,
    recent: ScheduleRecentExecution?,
    language: String,
    compact: Boolean = true,
) {
    Column(
        Modifier.testTag("schedule-metadata-$scheduleId"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = nextRunAt?.let { stringResource(R.string.next_run_at, scheduleTime(it, timeZone, language)) }
                ?: stringResource(R.string.no_next_run),
            style = MaterialTheme.typography.bodySmall,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        val execution = recent?.execution
        // Nothing loaded yet, or the loaded execution belongs to another schedule.
        if (recent == null || execution != null && execution.scheduleId != scheduleId) {
            Text(
                text = stringResource(R.string.recent_execution_unavailable),
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }
        // Reached only when recent is non-null but holds no execution, meaning the schedule has
        // never run.
        if (execution == null) {
            Text(
                text = stringResource(R.string.no_schedule_executions),
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }
        Text(
            text = stringResource(
                R.string.recent_execution,
                translatedState(execution.status),
                scheduleTime(execution.triggeredAt, timeZone, language),
            ),
            style = MaterialTheme.typography.bodySmall,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        // A null, empty or whitespace-only summary adds no line.
        execution.summary?.takeIf(String::isNotBlank)?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                maxLines = if (compact) 1 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
