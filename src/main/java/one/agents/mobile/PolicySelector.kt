/*
 * Decides which execution policies can be offered and renders the picker for them. Policies whose
 * id starts with "desktop-task-" get three dropdowns (agent, project, permission) that together
 * resolve to one concrete policy. Any other policy list is shown as radio rows. Every path checks
 * policyCatalogAvailable against the same MobileState, and every path reports the result through
 * the caller's select callback. TaskChoice supplies the shared button-and-menu widget that each
 * dropdown uses.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import one.agents.mobile.contract.ExecutionPolicy

/**
 * A policy is offerable only if four checks pass: it is enforced, its runtime is in
 * state.runtimes, its project (when set) is in state.projects, and its mode is one of the six
 * listed. For example, a policy with projectId "p1" fails when no project in state has that id.
 */
internal fun policyCatalogAvailable(policy: ExecutionPolicy, state: MobileState): Boolean {
    if (!policy.enforced) return false
    if (state.runtimes.none { it.id == policy.runtimeId }) return false
    if (policy.projectId != null && state.projects.none { it.id == policy.projectId }) return false
    return policy.mode in setOf(
        "inspect",
        "project_write",
        "desktop_analysis",
        "desktop_execute",
        "desktop_auto",
        "desktop_full_access",
    )
}

/**
 * Maps a mode to a permission label resource, so null and unlisted modes such as "desktop_execute"
 * or "project_write" fall through to the auto label.
 */
internal fun permissionLabel(mode: String?): Int = when (mode) {
    "desktop_full_access" -> R.string.ui_permission_full
    "desktop_analysis", "inspect" -> R.string.ui_permission_readonly
    else -> R.string.ui_permission_auto
}

/**
 * Tries four tiers in order and returns the first available policy from the earliest tier that
 * matches. Given [A: project P, desktop_auto; B: no project, desktop_execute], tier one finds
 * nothing because A has a project, and tier two returns A. The last tier accepts any available
 * mode except full access, and the result is null when nothing qualifies.
 */
internal fun defaultTaskPolicy(candidates: List<ExecutionPolicy>, state: MobileState): ExecutionPolicy? =
    candidates.firstOrNull { it.projectId == null && it.mode == "desktop_auto" && policyCatalogAvailable(it, state) }
        ?: candidates.firstOrNull { it.mode == "desktop_auto" && policyCatalogAvailable(it, state) }
        ?: candidates.firstOrNull { it.mode == "desktop_execute" && policyCatalogAvailable(it, state) }
        ?: candidates.firstOrNull { it.mode != "desktop_full_access" && policyCatalogAvailable(it, state) }

/**
 * Re-resolves a previous choice against the current candidates, returning null when choice is null
 * or when no candidate still matches and is available.
 */
internal fun currentPolicySelection(
    candidates: List<ExecutionPolicy>,
    choice: ExecutionPolicy?,
    state: MobileState,
): ExecutionPolicy? = choice?.let { chosen ->
    candidates.firstOrNull {
        // Matching compares id, runtime, project and mode individually, so a candidate with the
        // same id but a changed runtime or mode no longer counts as the same selection.
        it.id == chosen.id &&
            it.runtimeId == chosen.runtimeId &&
            it.projectId == chosen.projectId &&
            it.mode == chosen.mode &&
            policyCatalogAvailable(it, state)
    }
}

/**
 * Chooses between the desktop-task dropdowns and a plain radio list. The caller owns the selection
 * state and receives every pick through select.
 */
@Composable
internal fun PolicySelector(
    policies: List<ExecutionPolicy>,
    state: MobileState,
    selection: ExecutionPolicy?,
    select: (ExecutionPolicy?) -> Unit,
) {
    // One "desktop-task-" policy is enough to switch the whole selector to dropdowns, and only
    // those matching policies are passed on.
    val desktopChoices = policies.filter { it.id.startsWith("desktop-task-") }
    if (desktopChoices.isNotEmpty()) {
        DesktopTaskSelector(desktopChoices, state, selection, select)
        return
    }
    Text(stringResource(R.string.policy), style = MaterialTheme.typography.labelLarge)
    // An empty list shows a notice but still falls through to the empty forEach.
    if (policies.isEmpty()) Text(stringResource(R.string.policy_missing))
    policies.forEach { policy ->
        val enabled = !state.busy && policyCatalogAvailable(policy, state)
        // The row and the radio button both call select, and both are gated by the same enabled
        // flag, which is false while busy or when the policy is not available.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("execution-policy:${policy.id}")
                .clickable(enabled = enabled) { select(policy) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is compared with ExecutionPolicy equality, not by id alone.
            RadioButton(selected = selection == policy, onClick = { select(policy) }, enabled = enabled)
            Column(
                Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A runtime missing from state shows a placeholder name instead of hiding the row.
                val runtime = state.runtimes.find { it.id == policy.runtimeId }?.name
                    ?: stringResource(R.string.policy_runtime_unavailable)
                Text(runtime, style = MaterialTheme.typography.bodyLarge)
                // A null projectId shows the no-project text, while an id absent from state shows
                // the unavailable text.
                val project = policy.projectId?.let { id ->
                    state.projects.find { it.id == id }?.name ?: stringResource(R.string.project_unavailable)
                } ?: stringResource(R.string.no_project)
                Text(stringResource(R.string.policy_project, project), style = MaterialTheme.typography.bodySmall)
                // This list describes only the inspect and project_write modes, and every other
                // mode is described as unavailable.
                Text(
                    stringResource(
                        when (policy.mode) {
                            "inspect" -> R.string.policy_inspect
                            "project_write" -> R.string.policy_project_write
                            else -> R.string.policy_unavailable
                        },
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (policy.unattendedApproved) {
                    Text(stringResource(R.string.policy_unattended), style = MaterialTheme.typography.bodySmall)
                }
                // The restriction reason goes through translatedError and is drawn in the error
                // colour.
                policy.restrictionReason?.let {
                    Text(
                        translatedError(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Holds runtime, project and permission as local remembered state, and each change is turned into
 * a concrete policy through candidate before it is passed to select.
 */
@Composable
private fun DesktopTaskSelector(
    policies: List<ExecutionPolicy>,
    state: MobileState,
    selection: ExecutionPolicy?,
    select: (ExecutionPolicy?) -> Unit,
) {
    // The remembered choices start over whenever the owner, space or selected item changes.
    val binding = listOf(
        state.owner?.ownerId,
        state.owner?.spaceId,
        state.owner?.dataEpoch,
        state.selected?.id,
        state.selectedSchedule?.id,
    )
    // The runtime falls back in order: the current selection, then the selected item, then the
    // first available policy.
    var runtimeId by remember(binding) {
        mutableStateOf(selection?.runtimeId ?: state.selected?.runtimeId ?: policies.firstOrNull { policyCatalogAvailable(it, state) }?.runtimeId)
    }
    // The project has no fallback to the policy list, so null here means the no-project option.
    var projectId by remember(binding) { mutableStateOf(selection?.projectId ?: state.selected?.projectId) }
    // Policy modes collapse to three permission keys. For example, a selection with mode
    // "desktop_execute" hits the else branch and becomes "auto".
    var mode by remember(binding) {
        mutableStateOf(
            when (selection?.mode) {
                null, "desktop_auto", "project_write" -> "auto"
                "desktop_analysis", "inspect" -> "analysis"
                "desktop_full_access" -> "full_access"
                else -> "auto"
            },
        )
    }

    // Only available policies with exactly this runtime and project are considered, so a null
    // project matches only project-less policies.
    fun candidate(runtime: String?, project: String?, permission: String): ExecutionPolicy? {
        val options = policies.filter { it.runtimeId == runtime && it.projectId == project && policyCatalogAvailable(it, state) }
        // For "auto", desktop_auto is preferred and desktop_execute is used only when no
        // desktop_auto policy exists.
        return when (permission) {
            "full_access" -> options.firstOrNull { it.mode == "desktop_full_access" }
            "analysis" -> options.firstOrNull { it.mode in setOf("desktop_analysis", "inspect") }
            else -> options.firstOrNull { it.mode == "desktop_auto" }
                ?: options.firstOrNull { it.mode == "desktop_execute" }
        }
    }

    // Local state is updated even when no policy matches, in which case select receives null.
    fun choose(runtime: String?, project: String?, permission: String) {
        runtimeId = runtime
        projectId = project
        mode = permission
        select(candidate(runtime, project, permission))
    }

    // Runs again whenever the binding, policies, runtimes or projects change. It pushes an initial
    // candidate only while the caller has no selection, so an existing selection is never
    // overwritten here.
    LaunchedEffect(binding, policies, state.runtimes, state.projects) {
        if (selection == null) {
            select(candidate(runtimeId, projectId, mode))
        }
    }

    // The agent and project buttons are also disabled while an item is selected, but the mode
    // button below is blocked only by busy.
    val selectedRuntime = state.runtimes.find { it.id == runtimeId }?.name ?: stringResource(R.string.task_choose_agent)
    TaskChoice(
        stringResource(R.string.task_agent),
        selectedRuntime,
        state.busy || state.selected != null,
        "task-agent",
    ) { close ->
        state.runtimes.forEach { runtime ->
            val available = policies.any { it.runtimeId == runtime.id && policyCatalogAvailable(it, state) }
            // Runtimes without any available policy stay listed but cannot be clicked.
            DropdownMenuItem(
                text = { Text(runtime.name) },
                onClick = {
                    choose(runtime.id, projectId, mode)
                    close()
                },
                enabled = available,
            )
        }
    }

    // Resolves the project label with the same null/unknown rules as the radio list.
    val selectedProject = projectId?.let { id ->
        state.projects.find { it.id == id }?.name ?: stringResource(R.string.project_unavailable)
    } ?: stringResource(R.string.no_project)
    // The no-project entry comes first and is always enabled; the project entries do not check for
    // a matching policy.
    TaskChoice(
        stringResource(R.string.filter_project),
        selectedProject,
        state.busy || state.selected != null,
        "task-project",
    ) { close ->
        DropdownMenuItem(text = { Text(stringResource(R.string.no_project)) }, onClick = {
            choose(runtimeId, null, mode)
            close()
        })
        state.projects.forEach { project ->
            DropdownMenuItem(text = { Text(project.name) }, onClick = {
                choose(runtimeId, project.id, mode)
                close()
            })
        }
    }

    // Each permission entry is enabled only when candidate finds a policy for the current runtime
    // and project.
    TaskChoice(
        stringResource(R.string.task_mode),
        stringResource(
            when (mode) {
                "analysis" -> R.string.ui_permission_readonly
                "full_access" -> R.string.ui_permission_full
                else -> R.string.ui_permission_auto
            },
        ),
        state.busy,
        "task-mode",
    ) { close ->
        listOf("auto" to R.string.ui_permission_auto, "analysis" to R.string.ui_permission_readonly, "full_access" to R.string.ui_permission_full)
            .forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = {
                        choose(runtimeId, projectId, value)
                        close()
                    },
                    enabled = candidate(runtimeId, projectId, value) != null,
                )
            }
    }
    // Shown when a runtime is set but no policy resolved, for example after picking a project with
    // no matching policy.
    if (runtimeId != null && selection == null) {
        Text(
            stringResource(R.string.task_selection_unavailable),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * The button opens the menu, and options receives a close lambda that items call after choosing.
 */
@Composable
private fun TaskChoice(
    label: String,
    value: String,
    busy: Boolean,
    tag: String,
    options: @Composable ColumnScope.(() -> Unit) -> Unit,
) {
    // Open/closed state belongs to each TaskChoice instance and is independent of the parent's
    // remembered choices.
    var expanded by remember { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelLarge)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag),
            enabled = !busy,
            shape = RoundedCornerShape(3.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) { Text(value) }
        // The menu is hidden while busy even if expanded is still true.
        DropdownMenu(expanded = expanded && !busy, onDismissRequest = { expanded = false }) {
            options { expanded = false }
        }
    }
}
