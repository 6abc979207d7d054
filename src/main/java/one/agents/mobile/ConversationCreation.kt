/*
 * Draws the form for a new conversation: title, prompt and execution policy. The fields start from
 * a held draft (MobileState.creation) when there is one, so a reopened form shows what failed; the
 * policy starts at defaultTaskPolicy and is re-resolved against the catalogue on every
 * recomposition. Create hands the draft to model.createConversation with close as its callback, and
 * a held draft can be sent again with retry.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import one.agents.mobile.contract.ExecutionPolicy

@Composable
fun ConversationCreation(model: MobileViewModel, state: MobileState, close: () -> Unit) {
    // A change of owner, space or data epoch starts the form over.
    val binding = listOf(state.owner?.ownerId, state.owner?.spaceId, state.owner?.dataEpoch)
    var title by remember(binding) { mutableStateOf(state.creation?.title.orEmpty()) }
    var prompt by remember(binding) { mutableStateOf(state.creation?.prompt.orEmpty()) }
    var choice by remember(binding) {
        mutableStateOf<ExecutionPolicy?>(state.creation?.policy ?: defaultTaskPolicy(state.policies, state))
    }
    val policy = currentPolicySelection(state.policies, choice, state)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(close, Modifier.testTag("creation-close")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.back))
            }
            Text(stringResource(R.string.new_conversation), style = MaterialTheme.typography.titleMedium)
        }
        CField(title, { title = it }, stringResource(R.string.title))
        CField(prompt, { prompt = it }, stringResource(R.string.prompt), minLines = 3)
        PolicySelector(state.policies, state, policy) { choice = it }
        // Without a title the model derives one from the prompt, so either of them is enough.
        Button(
            { policy?.let { model.createConversation(title, prompt, it, close) } },
            Modifier.fillMaxWidth().testTag("create-conversation"),
            enabled = !state.busy && policy != null && (title.isNotBlank() || prompt.isNotBlank()),
            shape = RoundedCornerShape(3.dp),
            colors = ButtonDefaults.buttonColors(containerColor = COrange, contentColor = Color(0xFF242724)),
        ) { Text(stringResource(R.string.c_create_send)) }
        // A held draft is one whose creation has not been confirmed yet.
        if (state.creation != null) {
            TextButton({ model.retryCreation() }, Modifier.testTag("retry-creation"), enabled = !state.busy) {
                Text(stringResource(R.string.retry))
            }
        }
    }
}
