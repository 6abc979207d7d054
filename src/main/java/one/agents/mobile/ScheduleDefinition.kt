/*
 * Renders a schedule's project and execution-policy details and the buttons for managing it, plus
 * a helper that copies a Schedule's fields into a ScheduleSummary. ScheduleDefinition looks up
 * project names and policies in the lists held by MobileState. ScheduleManagementControls shows a
 * button only when both the allowed actions and the caller's capabilities permit it, and it
 * reports the chosen hyphenated action through a callback.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleSummary

@Composable
internal fun ScheduleDefinition(schedule: Schedule, state: MobileState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // If no project matches, the raw id is shown instead. projectName is null only when the
        // schedule has no project, and then the no-project label is used.
        val projectName = schedule.projectId?.let { state.projects.find { project -> project.id == it }?.name ?: it }
        Text(stringResource(R.string.policy_project, projectName ?: stringResource(R.string.no_project)), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.schedule_execution_policy), style = MaterialTheme.typography.labelLarge)
        if (schedule.executionPolicyId != null) {
            Text(stringResource(R.string.schedule_policy_identity, schedule.executionPolicyId), style = MaterialTheme.typography.bodySmall)
        }
        // A policy counts only if its id, runtime and project all agree, so the same policy id
        // under another runtime or project is treated as not provided.
        val policy = state.policies.find { policy ->
            policy.id == schedule.executionPolicyId &&
                policy.runtimeId == schedule.runtimeId &&
                policy.projectId == schedule.projectId
        }
        if (policy == null) {
            Text(stringResource(R.string.schedule_policy_not_provided), style = MaterialTheme.typography.bodySmall)
            // Returning from the Column lambda skips the mode and flag lines when no policy
            // matched.
            return@Column
        }
        // Any unrecognised mode string falls back to the unavailable label instead of failing.
        val modeLabel = when (policy.mode) {
            "inspect" -> R.string.policy_inspect
            "desktop_analysis" -> R.string.task_analysis
            "desktop_execute" -> R.string.task_execute
            "project_write" -> R.string.policy_project_write
            else -> R.string.policy_unavailable
        }
        Text(stringResource(modeLabel))
        // The unattended note appears only for enforced policies. Unenforced ones get the
        // unverified warning below instead.
        if (policy.enforced && policy.unattendedApproved) {
            Text(stringResource(R.string.policy_unattended), style = MaterialTheme.typography.bodySmall)
        }
        if (!policy.enforced) {
            Text(translatedError("unverified_policy"), style = MaterialTheme.typography.bodySmall)
        }
        // restrictionReason is passed to translatedError as an error key.
        policy.restrictionReason?.let { Text(translatedError(it), style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The arguments are positional, so their order must match ScheduleSummary's constructor
 * parameters.
 */
internal fun scheduleDetailSummary(schedule: Schedule): ScheduleSummary = ScheduleSummary(
    schedule.id,
    schedule.name,
    schedule.runtimeId,
    schedule.projectId,
    schedule.executionPolicyId,
    schedule.scheduleExpression,
    schedule.schedulerTimeZone,
    schedule.enabled,
    schedule.effectiveState,
    schedule.concurrencyPolicy,
    schedule.timeoutMs,
    schedule.nextRunAt,
    schedule.recentExecution,
    schedule.activeRunIds,
    schedule.pendingCount,
    schedule.revision,
    schedule.allowedActions
)

@Composable
internal fun ScheduleManagementControls(
    allowedActions: List<String>,
    pendingCount: Long,
    capabilities: List<String>,
    busy: Boolean,
    edit: () -> Unit,
    action: (String) -> Unit
) {
    Column {
        // Edit needs both "edit" in allowedActions and the schedule:manage capability.
        if ("edit" in allowedActions && "schedule:manage" in capabilities) TextButton(edit, Modifier.heightIn(48.dp), enabled = !busy) { Text(stringResource(R.string.edit)) }
        listOf(
            "pause" to R.string.pause,
            "resume" to R.string.resume,
            "trigger" to R.string.trigger,
            "discard-pending" to R.string.discard_pending,
            "delete" to R.string.delete_schedule
        ).filter { (wire, _) ->
            // Allowed actions spell the hyphenated wire action with an underscore
            val semantic = wire.replace('-', '_')
            // For example, "discard-pending" needs "discard_pending" in allowedActions,
            // schedule:manage, and a pendingCount above zero, so it is hidden when pendingCount is
            // 0. Trigger instead needs schedule:trigger.
            val capability = if (wire == "trigger") "schedule:trigger" else "schedule:manage"
            semantic in allowedActions && capability in capabilities && (wire != "discard-pending" || pendingCount > 0)
        }.forEach { (wire, label) -> TextButton({ action(wire) }, Modifier.heightIn(48.dp), enabled = !busy) { Text(stringResource(label)) } }
    }
}
