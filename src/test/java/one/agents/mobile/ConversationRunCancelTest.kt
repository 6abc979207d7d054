/*
 * Screen test for stopping a run from the conversation detail, against a stand-in whose runs stay
 * queued long enough to be cancelled.
 */
package one.agents.mobile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A common phone size: Robolectric's default 470 dp height leaves the timeline almost no room
// between the header, the composer and the tab bar.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ConversationRunCancelTest {
    @get:Rule
    val app = PairedApp(runDelayMs = 600_000)
    private val compose get() = app.compose
    private val state get() = app.model.state.value

    @Test
    fun cancelsRunningRun() {
        app.pair()
        // The composer needs the policy catalogue, which loads after the lists.
        app.waitFor { state.policies.isNotEmpty() }
        val id = state.conversations.first { it.title == "Release checklist" }.id
        compose.onNodeWithTag("conversation-row-$id").performClick()
        app.waitFor { !state.busy && state.selected?.id == id && state.messages.isNotEmpty() }
        compose.onNodeWithTag("composer").performTextReplacement("Run the long build.")
        compose.onNodeWithTag("send").assertIsEnabled().performClick()
        app.waitFor { !state.busy && state.runs.any { it.conversationId == id && "cancel" in it.allowedActions } }
        val run = state.runs.first { it.conversationId == id && "cancel" in it.allowedActions }
        compose.onNodeWithTag("conversation-timeline").performScrollToNode(hasTestTag("run-cancel-${run.runId}"))
        compose.onNodeWithTag("run-cancel-${run.runId}").performClick()
        app.waitFor { !state.busy && state.runs.first { it.runId == run.runId }.status == "cancelled" }
    }
}
