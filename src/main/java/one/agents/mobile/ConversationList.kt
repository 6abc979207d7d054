/*
 * Draws the conversation list: the filter bar, a search field, the rows and a button that loads the
 * next page. The search text is kept locally and only sent to model.search when the keyboard's
 * search action or the search button fires. A row shows the runtime's avatar, the title, the last message preview, the
 * activity state and whether it is pinned, and opens the conversation when tapped. The way to a new
 * conversation is offered only while the owner has conversation:create.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws everything from state alone; each action goes through model, and the create callback is
 * the only way out to the new-conversation form.
 */
@Composable
fun ConversationList(model: MobileViewModel, state: MobileState, create: () -> Unit) {
    // Seeded from the query in state, so the field shows the search that produced the list.
    var query by remember(state.owner?.ownerId, state.owner?.spaceId) { mutableStateOf(state.conversationQuery) }
    // With no owner the capability set is empty, so the new-conversation button stays hidden.
    val capabilities = state.owner?.capabilities.orEmpty()
    Column(Modifier.fillMaxSize()) {
        // Passes the same false flag that the search and load-more calls below pass to the model.
        ListFilterBar(model, state, false)
        // Typing only changes the local query, and the list is not filtered again until a search
        // is submitted. The remember keys are the owner and space ids but not the data epoch, so a
        // new epoch keeps the typed text.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("conversation-search"),
            placeholder = { Text(stringResource(R.string.c_search_conversations)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { model.search(query, false) }),
            trailingIcon = {
                IconButton({ model.search(query, false) }, Modifier.testTag("conversation-search-submit"), enabled = !state.busy) {
                    // Sends the same call as the keyboard's search action, with the text as it
                    // stands in the field.
                    Icon(Icons.Outlined.Search, stringResource(R.string.search))
                }
            },
        )
        // The capability is checked on every recomposition, so if the owner loses it, the button
        // goes away on the next state.
        if ("conversation:create" in capabilities) {
            TextButton(create, Modifier.padding(horizontal = 8.dp).testTag("new-conversation"), enabled = !state.busy) {
                Text(stringResource(R.string.new_conversation))
            }
        }
        // The notice sits above the rows while state marks them as a cached copy, and the rows
        // stay shown and tappable.
        if (state.conversationCacheStale) {
            Text(
                stringResource(R.string.cache_copy_saved),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only feedback is shown here, with no retry button. The "conversation" kind and the error
        // go to failureRequestId to pick the request id that is shown.
        state.conversationError?.let {
            Column(Modifier.padding(horizontal = 16.dp)) {
                ErrorFeedback(translatedError(it), failureRequestId(state, "conversation", it))
            }
        }
        // weight(1f) gives the list the height left under the controls, so only the rows scroll
        // while the search field stays in place.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).testTag("conversation-list"),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // The empty notice has no key, unlike the rows. It can sit next to the load-more item,
            // so an empty page with a cursor can still fetch more.
            if (state.conversations.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.empty_conversations),
                        Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Rows are keyed by conversation id so they keep their place across reloads.
            // LazyColumn throws on a repeated key, so ids must be unique within
            // state.conversations. Taps are ignored while busy.
            items(state.conversations, key = { it.id }) { conversation ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable(enabled = !state.busy) { model.openConversation(conversation) }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTag("conversation-row-${conversation.id}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // runtime is null when state.runtimes has no entry with the conversation's
                    // runtimeId. The title is passed as fallbackName, and the image source and
                    // loader come from composition locals provided higher in the tree.
                    RuntimeAvatarImage(
                        runtime = state.runtimes.firstOrNull { it.id == conversation.runtimeId },
                        fallbackName = conversation.title,
                        source = LocalRuntimeAvatarSource.current,
                        load = LocalRuntimeAvatarLoad.current,
                    )
                    // This column takes the width left by the avatar and the status column, so a
                    // long title is cut off with an ellipsis and the status stays on the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            conversation.title,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A null preview leaves out the second line, and the title stands alone.
                        conversation.lastMessagePreview?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The column is end-aligned, with the activity label on top and the pinned tag
                    // under it only for pinned conversations.
                    Column(horizontalAlignment = Alignment.End) {
                        Text(translatedState(conversation.activity), style = MaterialTheme.typography.labelSmall)
                        if (conversation.pinned) {
                            Text(
                                stringResource(R.string.pinned),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
                // A divider follows every row, the last one included, so it also sits above the
                // load-more button.
                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            }
            // A next-page cursor means the server holds more rows for the same list.
            if (state.conversationCursor != null) {
                item {
                    // Each tap asks the model for the next page with the false flag. The button is
                    // disabled while busy.
                    TextButton(
                        { model.more(false) },
                        Modifier.padding(horizontal = 8.dp).testTag("conversation-more"),
                        enabled = !state.busy,
                    ) { Text(stringResource(R.string.load_more)) }
                }
            }
        }
    }
}
