/*
 * Renders one run's status as a card. A finished run with no activity gets a one-line status, and
 * otherwise there are collapsible sections for progress notes and tool activity. The card also
 * holds a permission-gated cancel button, error feedback and one entry per artifact. RunStatusCard
 * splits run.activity into tool entries and progress entries and passes each list to
 * ActivityDisclosure. ActivityDisclosure keeps its own expanded flag, keyed on a binding list
 * built from the owner, space, data epoch and run id, so a change in any of them collapses the
 * section again. While the run is active, a pulsing alpha animates the section icons.
 */
package one.agents.mobile

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import one.agents.mobile.contract.Run

/**
 * Header row toggles the section, and the body is composed only while expanded; the tools flag
 * picks the wrench icon and enables its rocking motion.
 */
@Composable
fun ActivityDisclosure(
    title: String,
    active: Boolean,
    tools: Boolean = false,
    binding: Any,
    modifier: Modifier = Modifier,
    defaultExpanded: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Expansion state is reset whenever the binding changes.
    var expanded by remember(binding) { mutableStateOf(defaultExpanded) }
    // While active, alpha swings from 0.70 to 1 and back every 900 ms; an inactive section stays
    // fully opaque and creates no transition.
    val alpha = if (active) {
        val transition = rememberInfiniteTransition("activity-pulse")
        val value by transition.animateFloat(
            initialValue = 0.70f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "activity-opacity",
        )
        value
    } else {
        1f
    }
    Column(modifier) {
        Row(
            Modifier
                .heightIn(min = 40.dp)
                .clickable {
                    expanded = !expanded
                }
                .testTag("activity-disclosure"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rotation is (alpha - 0.85) * 70, so the wrench rocks between -10.5 and +10.5
            // degrees, only for an active tools section.
            Icon(
                if (tools) Icons.Outlined.Build else Icons.Outlined.Psychology,
                null,
                Modifier.size(18.dp).rotate(if (active && tools) (alpha - 0.85f) * 70f else 0f),
                tint = if (active) {
                    MaterialTheme.colorScheme.primary.copy(alpha = alpha)
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
            Text(
                title,
                color = if (active) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                if (expanded) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronRight,
                null,
                Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The 26 dp start padding equals the 18 dp icon plus the 8 dp spacing, so body lines align
        // under the title text.
        if (expanded) Column(Modifier.padding(start = 26.dp, bottom = 8.dp)) {
            content()
        }
    }
}

@Composable
fun RunStatusCard(
    run: Run,
    model: MobileViewModel,
    state: MobileState,
    showCancel: Boolean = true,
) {
    // Only these three statuses count as in progress; every other status, including unknown ones,
    // is treated as finished.
    val active = run.status in setOf("queued", "running", "cancelling")
    val activity = run.activity.orEmpty()
    val tools = activity.filter { it.type in setOf("tool_call", "tool_result") }
    // Progress keeps every non-tool entry with a non-blank summary, so an active run can show a
    // thinking section with no lines yet.
    val progress = activity.filterNot { it.type in setOf("tool_call", "tool_result") }.filter { it.summary.isNotBlank() }
    // Null owner fields stay in the list as nulls, so switching between owners or spaces still
    // changes the key.
    val activityBinding = listOf(state.owner?.ownerId, state.owner?.spaceId, state.owner?.dataEpoch, run.runId)
    Column(Modifier.fillMaxWidth().testTag("run-status-${run.runId}")) {
        // The bare status line appears only for a finished run with no activity at all; any status
        // other than succeeded gets the stop icon.
        if (!active && activity.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (run.status == "succeeded") Icons.Outlined.Check else Icons.Outlined.StopCircle,
                    null,
                    Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    translatedState(run.status),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Thinking stays visible while active even when empty, and after the run ends only if
        // progress notes exist.
        if (active || progress.isNotEmpty()) {
            ActivityDisclosure(stringResource(R.string.ui_thinking), active, binding = activityBinding) {
                progress.forEach { Text(it.summary, style = MaterialTheme.typography.bodySmall) }
            }
        }
        if (tools.isNotEmpty()) {
            // Only tool_call entries are counted, so a list holding only results would give 0,
            // which the label raises to 1.
            val count = tools.count { it.type == "tool_call" }
            // Appending "tools" keeps this section's key distinct from the thinking section's
            // binding.
            ActivityDisclosure(stringResource(R.string.ui_tools_count, count.coerceAtLeast(1)), active, tools = true, binding = activityBinding + "tools") {
                tools.forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Icon(
                            if (it.type == "tool_result") Icons.Outlined.Check else Icons.Outlined.Build,
                            null,
                            Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        // Entries without a tool name fall back to their summary text.
                        Text(
                            it.toolName ?: it.summary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // Cancelling needs one of these capabilities; a null owner or null capabilities gives
        // null, which == true turns into false.
        val canCancel = state.owner?.capabilities?.any {
            it in setOf("conversation:advance", "schedule:cancel")
        } == true
        // The button needs all three conditions: the caller allows it, the run lists cancel, and
        // the owner has a matching capability.
        if (showCancel && "cancel" in run.allowedActions && canCancel) {
            // The button is disabled while the state is busy, which blocks repeat cancel requests
            // during other work.
            TextButton({ model.cancelRun(run.runId) }, Modifier.testTag("run-cancel-${run.runId}"), enabled = !state.busy) {
                Text(stringResource(R.string.run_cancel))
            }
        }
        // The error's code is translated for display, and its request id is passed along with it.
        run.error?.let { error ->
            ErrorFeedback(
                translatedError(error.code),
                error.requestId,
            )
        }
        // Keying by artifact id keeps each ArtifactDelivery's remembered state with its own
        // artifact when the list changes order.
        run.artifacts.forEach { artifact ->
            key(artifact.id) {
                Text(
                    stringResource(R.string.run_artifact, artifact.name, artifact.sizeBytes),
                    style = MaterialTheme.typography.bodySmall,
                )
                ArtifactDelivery(model, state, artifact)
            }
        }
    }
}
