/*
 * Shows a dialog for renaming a conversation, keeping the edited title in local state. The confirm
 * button passes the untrimmed title and `close` to `model.renameConversation`. It is enabled only
 * when the model is not busy and the trimmed title is non-blank, at most 160 code points long and
 * different from the current title. Any error in `state` is shown below the field.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import one.agents.mobile.contract.Conversation

@Composable
fun RenameConversationDialog(
    model: MobileViewModel,
    conversation: Conversation,
    state: MobileState,
    close: () -> Unit,
) {
    // The edited title is reset when the conversation or its revision changes.
    var title by remember(conversation.id, conversation.revision) {
        // The field starts with the current title, so the confirm button starts disabled until the
        // text is changed.
        mutableStateOf(conversation.title)
    }
    // The trimmed copy is used only for checks; the raw `title` is what gets submitted.
    val value = title.trim()
    // This counts code points, not UTF-16 units, so an emoji counts once: 160 emoji have length
    // 320 but count 160, which still passes.
    val count = value.codePointCount(0, value.length)
    // Dismissing by back or by tapping outside calls `close` and discards the edit.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                onClick = { model.renameConversation(conversation, title, close) },
                enabled = !state.busy && value.isNotBlank() && count <= 160 && value != conversation.title,
            ) { Text(strings.rename) }
        },
        modifier = Modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        dismissButton = {
            TextButton(onClick = close) { Text(strings.cancel) }
        },
        title = { Text(strings.renameConversation) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Newlines are allowed, and at most three lines are shown. `isError` uses the same
                // 160 limit as the confirm button.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(strings.conversationTitle) },
                    supportingText = { Text(strings.titleLength) },
                    isError = count > 160,
                    singleLine = false,
                    maxLines = 3,
                )
                // Any error in `state` is shown here, tagged with its "global" failure request id.
                state.error?.let { error ->
                    ErrorFeedback(
                        text = translatedError(error),
                        requestId = state.failureRequestId("global", error),
                    )
                }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/** The dialog's labels, read from the string resources. */
private class RenameConversationStrings(
    val rename: String,
    val cancel: String,
    val renameConversation: String,
    val conversationTitle: String,
    val titleLength: String,
)

private val strings: RenameConversationStrings
    @Composable get() = RenameConversationStrings(
        rename = stringResource(R.string.rename),
        cancel = stringResource(R.string.cancel),
        renameConversation = stringResource(R.string.rename_conversation),
        conversationTitle = stringResource(R.string.title),
        titleLength = stringResource(R.string.title_limit),
    )
