/*
 * Screen tests for the conversations tab, run through MainActivity against the stand-in control
 * service: the list's filter, search and paging, the detail's messages, older pages, turns and
 * runs, the management dialogs and menu, the creation form and saving an artifact.
 */
package one.agents.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// A common phone size: Robolectric's default 470 dp height leaves the timeline almost no room
// between the header, the composer and the tab bar.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ConversationScreensTest {
    @get:Rule
    val app = PairedApp(pageSize = 2)
    private val compose get() = app.compose
    private val state get() = app.model.state.value

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * Every wait also requires an idle model, because the model drops an action started while
     * another is running.
     */
    private fun idle(condition: (MobileState) -> Boolean) = app.waitFor { !state.busy && condition(state) }

    /** Pairs and waits for the policy catalogue, which the composer and the creation form need. */
    @Before
    fun pair() {
        app.pair()
        idle { it.policies.isNotEmpty() }
    }

    private fun open(title: String) {
        // A title not on the loaded page is fetched with one more page only; a title further back
        // would fail the wait below.
        if (state.conversations.none { it.title == title }) {
            compose.onNodeWithTag("conversation-more").performClick()
            idle { s -> s.conversations.any { it.title == title } }
        }
        val id = state.conversations.first { it.title == title }.id
        compose.onNodeWithTag("conversation-row-$id").performClick()
        // The detail is ready only when the chosen conversation is selected, no longer opening,
        // and has messages.
        idle { it.selected?.id == id && !it.openingDetail && it.messages.isNotEmpty() }
    }

    private fun menu(label: Int) {
        // Actions are reached by opening the overflow menu and clicking the item with the given
        // label.
        compose.onNodeWithTag("conversation-menu").performClick()
        compose.onNodeWithText(text(label)).performClick()
    }

    /**
     * Only clickable nodes inside a dialog match, so a label also used on the screen behind it is
     * not picked.
     */
    private fun dialogButton(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** Sends a turn through the composer and waits for its run to finish with the answer. */
    private fun send(prompt: String) {
        compose.onNodeWithTag("composer").performTextReplacement(prompt)
        compose.onNodeWithTag("send").assertIsEnabled().performClick()
        // The turn is done when the selected conversation has no active runs and an assistant
        // message containing the prompt text.
        idle { s -> s.selected?.activeRunIds?.isEmpty() == true && s.messages.any { it.kind == "assistant" && prompt in it.content } }
    }

    @Test
    fun filtersSearchesAndPagesList() {
        // The first page holds the quick chat, which the list leaves out, and one more row.
        assertEquals(1, state.conversations.size)
        compose.onNodeWithTag("conversation-more").performClick()
        // After one more page both titles are loaded and the cursor is null, so no further page is
        // offered.
        idle { s -> s.conversations.map { it.title }.toSet() == setOf("Changelog draft", "Release checklist") && s.conversationCursor == null }
        compose.onNodeWithText(text(R.string.all_projects)).performClick()
        compose.onNode(hasText("Documentation") and hasAnyAncestor(isDialog())).performClick()
        dialogButton(R.string.apply).performClick()
        // Choosing a project takes effect only on Apply, which reloads the list for that project.
        idle { s -> s.conversationSelection.projectId == "prj-docs" && s.conversations.map { it.title } == listOf("Changelog draft") }
        compose.onNodeWithText("Documentation").performClick()
        compose.onNode(hasText(text(R.string.all_projects)) and hasAnyAncestor(isDialog())).performClick()
        dialogButton(R.string.apply).performClick()
        idle { it.conversationSelection.projectId == null }
        compose.onNodeWithTag("conversation-search").performTextReplacement("release")
        compose.onNodeWithTag("conversation-search-submit").performClick()
        // The lowercase query finds "Release checklist", and the query is kept in state.
        idle { s -> s.conversationQuery == "release" && s.conversations.map { it.title } == listOf("Release checklist") }
        compose.onNodeWithTag("conversation-row-${state.conversations.single().id}").assertExists()
    }

    @Test
    fun opensConversationAndReadsMessages() {
        open("Release checklist")
        val answer = state.messages.last()
        // The answer is matched as a substring, because its node's text need not equal the content
        // alone.
        compose.onNodeWithText(answer.content, substring = true).assertExists()
        // The messages on screen are acknowledged as read.
        idle { it.selected?.lastReadMessageSeq == answer.messageSeq }
        compose.onNodeWithTag("conversation-back").performClick()
        idle { it.selected == null }
        compose.onNodeWithTag("conversation-search").assertExists()
    }

    @Test
    fun sendsTurnAndSeesRunFinish() {
        open("Release checklist")
        send("Check the translations.")
        // The run is found through the runId of the last message, the assistant's answer.
        val run = state.runs.first { it.runId == state.messages.last().runId }
        assertEquals("succeeded", run.status)
        // Items of the timeline outside the visible area may not be composed, so it is scrolled to
        // the run's status first.
        compose.onNodeWithTag("conversation-timeline").performScrollToNode(hasTestTag("run-status-${run.runId}"))
        compose.onNodeWithText(state.messages.last().content).assertExists()
    }

    @Test
    fun loadsOlderMessages() {
        open("Changelog draft")
        send("Add the fixes.")
        compose.onNodeWithTag("conversation-back").performClick()
        idle { it.selected == null }
        open("Changelog draft")
        // The saved copy shows first; the refresh behind it brings the newest page.
        idle { it.hasOlderMessages && it.messages.size == 2 }
        compose.onNodeWithTag("conversation-timeline").performScrollToNode(hasTestTag("older-messages"))
        compose.onNodeWithTag("older-messages").performClick()
        idle { it.messages.size == 4 && !it.hasOlderMessages }
    }

    @Test
    fun createsConversation() {
        compose.onNodeWithTag("new-conversation").performClick()
        compose.onNodeWithTag("field:${text(R.string.title)}").performTextReplacement("Trip plan")
        compose.onNodeWithTag("field:${text(R.string.prompt)}").performTextReplacement("Plan a weekend trip.")
        compose.onNodeWithTag("create-conversation").performScrollTo().performClick()
        // A null creation means the form closed once the conversation was created and opened.
        idle { s -> s.selected?.title == "Trip plan" && s.messages.any { it.kind == "user" } && s.creation == null }
        compose.onNodeWithTag("conversation-title").assertExists()
    }

    @Test
    fun renamesConversation() {
        open("Release checklist")
        menu(R.string.rename)
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextReplacement("   ")
        // A title of only spaces keeps the Rename button disabled.
        dialogButton(R.string.rename).assertIsNotEnabled()
        field.performTextReplacement("Release plan")
        dialogButton(R.string.rename).assertIsEnabled().performClick()
        idle { it.selected?.title == "Release plan" }
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun movesConversationToProject() {
        open("Release checklist")
        menu(R.string.move_project)
        compose.onNode(hasText("Documentation") and hasAnyAncestor(isDialog())).performClick()
        dialogButton(R.string.confirm).performClick()
        // The move is confirmed in the dialog and then read back from the selected conversation.
        idle { it.selected?.projectId == "prj-docs" }
    }

    @Test
    fun pinsAndArchives() {
        open("Release checklist")
        menu(R.string.pin)
        idle { it.selected?.pinned == true }
        menu(R.string.archive)
        idle { it.selected?.archived == true }
        compose.onNodeWithTag("conversation-menu").performClick()
        compose.onNodeWithText(text(R.string.unpin)).assertExists()
        // After pinning and archiving, the menu offers the opposite actions.
        compose.onNodeWithText(text(R.string.unarchive)).assertExists()
    }

    @Test
    fun savesArtifact() {
        open("Release checklist")
        val artifact = state.runs.flatMap { it.artifacts }.first()
        compose.onNodeWithTag("conversation-timeline").performScrollToNode(hasTestTag("artifact-save-${artifact.id}"))
        compose.onNodeWithTag("artifact-save-${artifact.id}").performClick()
        val activity = shadowOf(compose.activity)
        // Saving launches a document picker for a result, which the shadow activity records.
        app.waitFor { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The picked document: a content Uri whose stream the test reads back.
        val destination = Uri.parse("content://documents.test/result.md")
        val saved = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(destination, saved)
        // Returning the picked Uri lets the app write the artifact into the registered stream.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(destination))
        // The write is finished once the stream holds exactly the artifact's declared size in
        // bytes.
        app.waitFor { saved.size().toLong() == artifact.sizeBytes }
        assertTrue(saved.toString(Charsets.UTF_8.name()).startsWith("# Release checklist"))
    }
}
