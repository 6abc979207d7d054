/*
 * Renders the schedules tab: the shared filter bar, a search field, one row per schedule in
 * MobileState.schedules with its frequency and metadata in their compact forms, a button for the
 * next page, and the way to a new schedule for owners who may manage schedules. Searching, paging
 * and opening go through the MobileViewModel; creating calls the caller's create, which opens the
 * schedule editor.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun ScheduleList(model: MobileViewModel, state: MobileState, create: () -> Unit) {
    // The draft starts from the query the list was last searched with and is sent only on search,
    // because the model drops an action while another one is running.
    var query by remember(state.owner?.ownerId, state.owner?.spaceId) { mutableStateOf(state.scheduleQuery) }
    val capabilities = state.owner?.capabilities.orEmpty()
    Column(Modifier.fillMaxSize()) {
        ListFilterBar(model, state, true)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("schedule-search"),
            placeholder = { Text(stringResource(R.string.c_search_schedules)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { model.search(query.trim(), true) }),
            trailingIcon = {
                IconButton(
                    onClick = { model.search(query.trim(), true) },
                    modifier = Modifier.testTag("schedule-search-submit"),
                    enabled = !state.busy,
                ) { Icon(Icons.Outlined.Search, stringResource(R.string.search)) }
            },
        )
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("schedule-list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only owners who may manage schedules get the way to a new one.
            if ("schedule:manage" in capabilities) {
                item {
                    TextButton(onClick = create, modifier = Modifier.testTag("new-schedule"), enabled = !state.busy) {
                        Text(stringResource(R.string.new_schedule))
                    }
                }
            }
            if (state.scheduleCacheStale) {
                item { Text(stringResource(R.string.cache_copy_saved), style = MaterialTheme.typography.bodySmall) }
            }
            state.scheduleError?.let { error ->
                item { ErrorFeedback(error.translatedError(), failureRequestId(state, "schedule", error)) }
            }
            if (!state.busy && state.schedules.isEmpty() && state.scheduleError == null) {
                item { Text(stringResource(R.string.empty_schedules)) }
            }
            items(state.schedules, key = { it.id }) { schedule ->
                Card(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !state.busy) { model.openSchedule(schedule) }
                        .testTag("schedule-row-${schedule.id}"),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(schedule.name, style = MaterialTheme.typography.titleMedium)
                        Text(schedule.effectiveState.translatedState(), style = MaterialTheme.typography.labelMedium)
                        ScheduleFrequency(schedule.scheduleExpression, state.language)
                        ScheduleMetadata(
                            schedule.id,
                            schedule.nextRunAt,
                            schedule.schedulerTimeZone,
                            schedule.recentExecution,
                            state.language,
                        )
                    }
                }
            }
            // A non-null cursor means another page can be fetched.
            if (state.scheduleCursor != null) {
                item {
                    TextButton(
                        onClick = { model.more(true) },
                        modifier = Modifier.testTag("schedule-more"),
                        enabled = !state.busy,
                    ) { Text(stringResource(R.string.load_more)) }
                }
            }
        }
    }
}
