/*
 * Draws the open conversation (MobileState.selected): a header with back and the management menu
 * (rename, move to a project, pin, archive), a lazy list over the timeline of messages, queued user
 * messages and runs, and the composer with its policy picker. Messages that are on screen while the
 * screen is resumed are acknowledged as read; leaving the screen stops read observation. The rename
 * and project dialogs are opened from the menu and hold their own drafts.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import one.agents.mobile.contract.ExecutionPolicy

@Composable
fun ConversationDetail(model: MobileViewModel, state: MobileState) {
    val conversation = state.selected ?: return
    val owner = state.owner
    val capabilities = owner?.capabilities.orEmpty()
    // Null, "rename" or "project": which management dialog is open.
    var dialog by remember(conversation.id) { mutableStateOf<String?>(null) }
    var menu by remember(conversation.id) { mutableStateOf(false) }
    val timeline = remember(conversation.id, state.messages, state.runs, state.pendingMessages) {
        conversationTimeline(
            state.messages.filter { it.conversationId == conversation.id && it.visibleToUser },
            state.runs.filter { it.conversationId == conversation.id },
            state.pendingMessages.filter { it.conversationId == conversation.id },
        )
    }
    val rows by rememberUpdatedState(timeline)
    val listState = rememberLazyListState()
    // Read positions are only sent while the screen is resumed; the observer follows the lifecycle
    // and the disposable detaches it and stops read observation when the screen goes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle, conversation.id) {
        val observer = LifecycleEventObserver { _, event ->
            resumed = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        ConversationDetailDisposable(lifecycle, observer, model)
    }
    // The sequences of the messages now on screen.
    fun visibleSequences(): List<String> = listState.layoutInfo.visibleItemsInfo.mapNotNull { item ->
        rows.firstOrNull { it.key == item.key }?.message?.messageSeq
    }
    // The model ignores acknowledgements while busy, so a busy spell emits an empty list and the
    // same rows are sent again once it ends.
    val busy by rememberUpdatedState(state.busy)
    LaunchedEffect(conversation.id, listState) {
        snapshotFlow { if (resumed && !busy) visibleSequences() else emptyList() }
            .distinctUntilChanged()
            .filter { it.isNotEmpty() }
            .collect(ConversationDetailVisibility(model, conversation))
    }
    // A new last row scrolls the list to the end, so a sent turn and its run come into view, while
    // older pages loaded above leave the position alone.
    LaunchedEffect(conversation.id, timeline.lastOrNull()?.key) {
        if (timeline.isNotEmpty()) listState.scrollToItem(timeline.size - 1 + if (state.hasOlderMessages) 1 else 0)
    }
    val manage = "manage" in conversation.allowedActions && "conversation:manage" in capabilities
    val sourceBinding = listOf(owner?.ownerId, owner?.spaceId, owner?.dataEpoch).joinToString("/")

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ model.back() }, Modifier.testTag("conversation-back")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.back))
            }
            Text(
                conversation.title,
                Modifier.weight(1f).testTag("conversation-title"),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (manage) Box {
                IconButton({ menu = true }, Modifier.testTag("conversation-menu"), enabled = !state.busy) {
                    Icon(Icons.Outlined.MoreVert, stringResource(R.string.more))
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.rename)) },
                        onClick = { menu = false; dialog = "rename" },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.move_project)) },
                        onClick = { menu = false; dialog = "project" },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(if (conversation.pinned) R.string.unpin else R.string.pin)) },
                        onClick = {
                            menu = false
                            model.manageConversation(conversation, "pinned", !conversation.pinned)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(if (conversation.archived) R.string.unarchive else R.string.archive)) },
                        onClick = {
                            menu = false
                            model.manageConversation(conversation, "archived", !conversation.archived)
                        },
                    )
                }
            }
        }
        HorizontalDivider()
        state.messageError?.let {
            Column(Modifier.padding(horizontal = 16.dp)) {
                ErrorFeedback(translatedError(it), failureRequestId(state, "message", it))
                TextButton({ model.refreshConversation() }, enabled = !state.busy) { Text(stringResource(R.string.retry)) }
            }
        }
        state.readError?.let {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.read_sync_failed), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton({ model.retryRead(conversation.id, visibleSequences()) }) {
                    Text(stringResource(R.string.retry_read_sync))
                }
            }
        }
        state.syncError?.let {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.live_sync_failed), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(ConversationDetailRetryEventObservation(model)) { Text(stringResource(R.string.retry)) }
            }
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).testTag("conversation-timeline"),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.hasOlderMessages) {
                item(key = "older") {
                    TextButton(
                        ConversationDetailOlderMessages(model),
                        Modifier.testTag("older-messages"),
                        enabled = !state.busy,
                    ) { Text(stringResource(R.string.older_messages)) }
                }
            }
            if (timeline.isEmpty()) {
                item(key = "empty") {
                    Text(stringResource(R.string.empty_messages), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            items(
                timeline.size,
                key = ConversationDetailItemKey(ConversationTimelineRow::key, timeline),
                contentType = ConversationDetailItemContentType(ConversationDetailNullContentType, timeline),
            ) { index ->
                val row = timeline[index]
                row.message?.let { message ->
                    // The user's own messages sit on a tinted surface; the others are drawn plain.
                    if (message.kind == "user") {
                        Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = MaterialTheme.shapes.small) {
                            MessageBody(message, sourceBinding, Modifier.padding(12.dp))
                        }
                    } else {
                        MessageBody(message, sourceBinding)
                    }
                }
                row.pending?.let { pending -> PendingMessage(model, pending) }
                row.run?.let { run -> RunStatusCard(run, model, state) }
            }
        }
        HorizontalDivider()
        Composer(model, state)
    }
    when (dialog) {
        "rename" -> RenameConversationDialog(model, conversation, state) { dialog = null }
        "project" -> ConversationProjectDialog(model, conversation, state) { dialog = null }
    }
}

/**
 * A user message that is still on its way. A failed one can be put back into the composer, which
 * also removes it from the timeline.
 */
@Composable
private fun PendingMessage(model: MobileViewModel, pending: PendingUserMessage) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, shape = MaterialTheme.shapes.small) {
        Column(Modifier.fillMaxWidth().padding(12.dp).testTag("pending-${pending.id}")) {
            MessageMarkdown(pending.text)
            Text(
                stringResource(
                    when (pending.delivery) {
                        "accepted" -> R.string.pending_accepted
                        "failed" -> R.string.pending_failed
                        "uncertain" -> R.string.pending_uncertain
                        else -> R.string.pending_sending
                    },
                ),
                style = MaterialTheme.typography.labelSmall,
                color = if (pending.delivery == "failed") MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (pending.delivery == "failed") {
                TextButton({ model.restorePendingMessage(pending.id) }, Modifier.testTag("restore-${pending.id}")) {
                    Text(stringResource(R.string.edit))
                }
            }
        }
    }
}

/**
 * The draft lives in MobileState, so it survives leaving and reopening the conversation. The
 * policy starts at the default for this conversation's runtime and is re-resolved whenever the
 * catalogue changes; sending needs conversation:advance, a policy and no active run.
 */
@Composable
private fun Composer(model: MobileViewModel, state: MobileState) {
    val conversation = state.selected ?: return
    val capabilities = state.owner?.capabilities.orEmpty()
    if ("conversation:advance" !in capabilities) return
    val candidates = state.policies.filter { it.runtimeId == conversation.runtimeId }
    var choice by remember(conversation.id, state.owner?.ownerId, state.owner?.spaceId, state.owner?.dataEpoch) {
        mutableStateOf<ExecutionPolicy?>(defaultTaskPolicy(candidates, state))
    }
    val policy = currentPolicySelection(candidates, choice, state)
    val running = conversation.activeRunIds.isNotEmpty()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (running) {
            Text(stringResource(R.string.active_run_hint), style = MaterialTheme.typography.bodySmall)
        }
        // The picker scrolls on its own, so the field and the send button stay in view.
        Column(Modifier.fillMaxWidth().heightIn(max = 120.dp).verticalScroll(rememberScrollState())) {
            PolicySelector(candidates, state, policy) { choice = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = state.composerDraft,
                onValueChange = { model.composerDraft(it) },
                modifier = Modifier.weight(1f).testTag("composer"),
                placeholder = { Text(stringResource(R.string.message_hint)) },
                maxLines = 4,
            )
            Button(
                { policy?.let { model.advance(state.composerDraft, it) } },
                Modifier.testTag("send"),
                enabled = !state.busy && !running && policy != null && state.composerDraft.isNotBlank(),
            ) { Text(stringResource(R.string.send)) }
        }
    }
}
