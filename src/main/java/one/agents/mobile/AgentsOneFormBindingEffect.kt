/*
 * Resets form-related Compose state as a suspending effect. It first compares the incoming binding
 * with the stored one, then checks the owner's capability strings on every run, so permission loss
 * closes forms even without a binding change.
 */
package one.agents.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import one.agents.mobile.contract.ScheduleSummary

/**
 * Closes the creation form and the schedule editor and drops the pending schedule when
 * [formBinding] changes. Also closes them when the current owner lacks the matching capability.
 */
suspend fun agentsOneFormBindingEffect(
  formBinding: List<String>,
  model: MobileViewModel,
  previousFormBindingState: MutableState<List<String>>,
  createState: MutableState<Boolean>,
  scheduleEditorState: MutableState<Boolean>,
  pendingScheduleState: MutableState<Pair<ScheduleSummary, String?>?>,
  stateHolder: State<MobileState>
) {
  val binding = formBinding
  val previous = previousFormBindingState.value
  if (binding != previous) {
    createState.value = false
    scheduleEditorState.value = false
    pendingScheduleState.value = null
    model.clearSchedule()
    // Stored only after the reset, so a later run with an equal list skips it; list equality
    // compares contents.
    previousFormBindingState.value = binding
  }
  val owner = stateHolder.value.owner
  // A null owner gives an empty list, so both forms close.
  if (!(owner?.capabilities ?: emptyList()).contains("conversation:create")) {
    createState.value = false
  }
  if (!(stateHolder.value.owner?.capabilities ?: emptyList()).contains("schedule:manage")) {
    scheduleEditorState.value = false
    pendingScheduleState.value = null
    model.clearSchedule()
  }
}
