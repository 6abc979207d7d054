/*
 * The app's shell, which MainActivity places. It takes the activity's MobileViewModel, themes the
 * app from the language and appearance settings, and lays out the owner-space header, the global
 * error, the current screen and the tab bar (conversations, schedules, account). While the device
 * is unpaired the account screen, with its pairing form, is the only screen. The shell owns
 * whether the creation form, the schedule editor and a schedule-action confirmation are open, and
 * agentsOneFormBindingEffect closes them when the owner, space or data epoch changes or a
 * capability is lost. Back goes to the open form first, then to the view model.
 */
package one.agents.mobile

import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.ScheduleSummary

/**
 * The avatar source and loader for RuntimeAvatarImage, provided by the shell:
 * `RuntimeAvatarImage(runtime, name, LocalRuntimeAvatarSource.current, load = LocalRuntimeAvatarLoad.current)`.
 */
val LocalRuntimeAvatarSource = staticCompositionLocalOf<Any?> { null }
val LocalRuntimeAvatarLoad = staticCompositionLocalOf<suspend (Runtime) -> Bitmap?> { { null } }

@Composable
fun OneAgentsMobileApp() {
    // The same activity-scoped instance MainActivity reports visibility to.
    val activity = LocalContext.current as ComponentActivity
    val model = remember(activity) { ViewModelProvider(activity)[MobileViewModel::class.java] }
    val stateHolder = model.state.collectAsState()
    val state = stateHolder.value
    // The chosen language is applied to the activity's own resources, which every stringResource
    // and getString below reads; the new configuration makes those reads recompose.
    val configuration = remember(state.language) {
        Configuration(activity.resources.configuration).apply { setLocale(Locale.forLanguageTag(state.language)) }
            .also { activity.resources.updateConfiguration(it, activity.resources.displayMetrics) }
    }
    MaterialTheme(
        colorScheme = if (appearanceIsDark(state.appearance, isSystemInDarkTheme())) darkColorScheme() else lightColorScheme(),
        typography = cTypography(state.language),
    ) {
        val createState = remember { mutableStateOf(false) }
        val scheduleEditorState = remember { mutableStateOf(false) }
        val pendingScheduleState = remember { mutableStateOf<Pair<ScheduleSummary, String?>?>(null) }
        val previousFormBindingState = remember { mutableStateOf(emptyList<String>()) }
        // 0 conversations, 1 schedules, 2 account.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        val formBinding = listOf(state.owner?.ownerId.orEmpty(), state.owner?.spaceId.orEmpty(), state.owner?.dataEpoch.orEmpty())
        LaunchedEffect(formBinding, state.owner?.capabilities) {
            agentsOneFormBindingEffect(formBinding, model, previousFormBindingState, createState, scheduleEditorState, pendingScheduleState, stateHolder)
        }
        // A conversation opened from elsewhere (a schedule's execution) shows on the conversations tab.
        LaunchedEffect(state.selected?.id) { if (state.selected != null) tab = 0 }
        val back = remember(model) { AgentsOneBack(model) }
        BackHandler(createState.value || scheduleEditorState.value || state.selected != null || state.viewedSchedule != null) {
            when {
                createState.value -> createState.value = false
                scheduleEditorState.value -> scheduleEditorState.value = false
                else -> back()
            }
        }
        CompositionLocalProvider(
            LocalConfiguration provides configuration,
            LocalRuntimeAvatarSource provides model.runtimeAvatarSource(),
            LocalRuntimeAvatarLoad provides remember(model) { AgentsOneLoadRuntimeAvatar(model) },
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    OwnerSpaceSelector(state, remember(model) { AgentsOneSelectOwner(model) }, remember(model) { AgentsOneRefreshConnection(model) })
                    // The global error with its request id; a failed creation offers its retry.
                    state.error?.let { code ->
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { ErrorFeedback(translatedError(code), failureRequestId(state, "global", code)) }
                            if (state.creation != null) {
                                TextButton(AgentsOneRetryCreation(model), enabled = !state.busy) { Text(stringResource(R.string.retry)) }
                            }
                            TextButton(AgentsOneDismissError(model)) { Text(stringResource(R.string.close)) }
                        }
                    }
                    // A failed event stream can be restarted from any screen.
                    state.syncError?.let { code ->
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { ErrorFeedback(translatedError(code), failureRequestId(state, "sync", code)) }
                            TextButton(AgentsOneRetryEventObservation(model)) { Text(stringResource(R.string.retry_recovery)) }
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        when {
                            !state.paired || tab == 2 -> CAccount(model, state)
                            createState.value -> ConversationCreation(model, state) { createState.value = false }
                            scheduleEditorState.value -> ScheduleEditor(model, state) { scheduleEditorState.value = false }
                            tab == 0 && state.selected != null -> ConversationDetail(model, state)
                            tab == 0 -> ConversationList(model, state) { createState.value = true }
                            state.viewedSchedule != null -> ScheduleDetail(
                                model,
                                state,
                                onEdit = { schedule -> model.editSchedule(schedule) { scheduleEditorState.value = true } },
                                onAction = { schedule, action -> pendingScheduleState.value = schedule to action },
                            )
                            else -> ScheduleList(model, state) { scheduleEditorState.value = true }
                        }
                    }
                    if (state.paired) {
                        CNavigation(
                            tab,
                            { tab = it },
                            listOf(stringResource(R.string.conversations), stringResource(R.string.schedules), stringResource(R.string.account)),
                            listOf(Icons.Outlined.ChatBubbleOutline, Icons.Outlined.Schedule, Icons.Outlined.AccountCircle),
                        )
                    }
                }
                pendingScheduleState.value?.let { pending ->
                    ScheduleActionConfirmation(model, state, pending) { pendingScheduleState.value = null }
                }
            }
        }
    }
}
