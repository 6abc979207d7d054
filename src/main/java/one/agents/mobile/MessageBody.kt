/*
 * Renders one message's content as markdown, either directly or inside a collapsible activity
 * disclosure chosen by its kind.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import one.agents.mobile.contract.Message

@Composable
fun MessageBody(
    message: Message,
    sourceBinding: String,
    modifier: Modifier = Modifier,
) {
    // Only the activity/progress transcript kinds collapse, and only
    // tool_summary is open by default. Every other message is rendered
    // directly, never behind a disclosure.
    val collapsible = message.kind == "tool_summary" || message.kind == "progress"
    if (!collapsible) {
        MessageMarkdown(message.content, modifier)
        return
    }
    // For example, kind "progress" gets the thinking title and starts closed, while "tool_summary"
    // gets its own title and starts open.
    val defaultExpanded = message.kind == "tool_summary"
    ActivityDisclosure(
        title = stringResource(
            if (message.kind == "tool_summary") R.string.tool_summary else R.string.ui_thinking,
        ),
        active = false,
        defaultExpanded = defaultExpanded,
        binding = listOf(sourceBinding, message.conversationId, message.id, message.messageSeq),
        modifier = modifier,
    ) {
        MessageMarkdown(message.content, Modifier.fillMaxWidth())
    }
}
