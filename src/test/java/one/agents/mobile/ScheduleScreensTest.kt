/*
 * Screen tests for the schedules tab, run through MainActivity against the stand-in control
 * service: the list's filter and search, the detail's history paging, its actions after their
 * confirmation, the execution result's conversation, and the editor's preview-then-save rule.
 */
package one.agents.mobile

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so MainActivity, its Compose tree and the main looper all run on the
 * JVM; every test starts paired and on the schedules tab, because openSchedulesTab runs before
 * each one.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleScreensTest {
    @get:Rule
    val app = PairedApp(pageSize = 2)
    private val compose get() = app.compose
    /**
     * Read through the rule's model on every use, so each check sees the latest state rather than
     * a copy taken earlier.
     */
    private val state get() = app.model.state.value

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * A wait ends only once no request is in flight, so a condition that already holds while the
     * view model is still busy does not end it early.
     */
    private fun idle(condition: (MobileState) -> Boolean) = app.waitFor { !state.busy && condition(state) }

    @Before
    fun openSchedulesTab() {
        // Pairing waits for the owner's conversations and schedules, so the schedules tab opens on
        // a loaded list.
        app.pair()
        compose.onNodeWithText(text(R.string.schedules)).performClick()
    }

    private fun open(name: String) {
        // The id comes from the loaded list; first throws if no schedule has that name.
        val id = state.schedules.first { it.name == name }.id
        // Rows off screen may not be composed yet, so the list is scrolled to the row before it is
        // clicked.
        compose.onNodeWithTag("schedule-list").performScrollToNode(hasTestTag("schedule-row-$id"))
        compose.onNodeWithTag("schedule-row-$id").performClick()
        // Waits for the detail of this very schedule, with openingDetail cleared, so callers can
        // read its executions at once.
        idle { it.viewedSchedule?.id == id && !it.openingDetail }
    }

    /** Scrolls the detail to a node and clicks it. */
    private fun clickInDetail(label: String) {
        // The detail's buttons sit inside the scrolling history list, so any label in the detail
        // is reached by scrolling that list.
        compose.onNodeWithTag("schedule-history").performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Pause, resume and trigger only go to the server through the confirmation dialog's button, so
     * each action needs both clicks.
     */
    private fun confirmAction(label: String) {
        clickInDetail(label)
        compose.onNodeWithTag("schedule-action-confirm").performClick()
    }

    /**
     * Editor fields are tagged "field:" plus their label and may sit below the fold, so each one
     * is scrolled into view before text is typed.
     */
    private fun field(label: Int): SemanticsNodeInteraction = compose.onNodeWithTag("field:${text(label)}").performScrollTo()

    private fun fillEditor(name: String, expression: String?) {
        field(R.string.name).performTextReplacement(name)
        field(R.string.prompt).performTextReplacement("Check the build.")
        expression?.let {
            // The interval field is found by its label and text-input action rather than by a tag.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.interval))).performScrollTo().performTextReplacement(it)
        }
        // The catalogs load after the lists; the desktop-task menus then start at the first agent's auto policy.
        app.waitFor { state.policies.isNotEmpty() }
    }

    private fun preview() {
        compose.onNodeWithTag("schedule-preview-button").performScrollTo().performClick()
        // Saving stays disabled until a preview exists, so callers wait here before they save.
        idle { it.preview != null }
    }

    @Test
    fun filtersAndSearchesSchedules() {
        compose.onAllNodesWithText(text(R.string.state_paused)).onFirst().performClick()
        idle { it.scheduleSelection.state == "paused" && it.schedules.map { s -> s.name } == listOf("Weekly report") }
        compose.onAllNodesWithText(text(R.string.c_all)).onFirst().performClick()
        idle { it.scheduleSelection.state == "all" && it.schedules.size == 2 }
        compose.onNodeWithTag("schedule-search").performTextReplacement("morning")
        compose.onNodeWithTag("schedule-search-submit").performClick()
        // The query applies only once submitted; "morning" leaves a single schedule, whose row
        // must exist.
        idle { it.scheduleQuery == "morning" && it.schedules.map { s -> s.name } == listOf("Morning summary") }
        compose.onNodeWithTag("schedule-row-${state.schedules.single().id}").assertExists()
    }

    @Test
    fun opensScheduleAndPagesHistory() {
        open("Morning summary")
        // Exactly two executions come from the first page, because of pageSize = 2.
        assertEquals(2, state.scheduleExecutions.size)
        clickInDetail(text(R.string.load_more))
        idle { it.scheduleExecutions.size > 2 }
    }

    @Test
    fun backWhileTheSavedCopyRefreshesStaysBack() {
        open("Morning summary")
        val id = state.viewedSchedule!!.id
        // The back press goes through the dispatcher on the UI thread, as a system back would.
        val back = { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        idle { it.viewedSchedule == null }
        // Opened again, the saved copy shows at once while the fresh one loads behind it.
        compose.onNodeWithTag("schedule-row-$id").performClick()
        // Only the id is awaited, not idleness, so back is pressed while the fresh copy may still
        // be loading.
        app.waitFor { state.viewedSchedule?.id == id }
        back()
        var checks = 0
        // Each pass asserts that the detail is still closed and ends the wait on the 20th check;
        // with a 100 ms looper advance between failed passes, the refresh gets about 1.9 s of
        // clock to reopen it.
        app.waitFor { assertNull(state.viewedSchedule); ++checks == 20 }
    }

    @Test
    fun opensExecutionConversation() {
        open("Morning summary")
        // first throws if no execution in the first page has a conversation.
        val execution = state.scheduleExecutions.first { it.conversationId != null }
        compose.onNodeWithTag("schedule-history").performScrollToNode(hasTestTag("schedule-execution-open-${execution.id}"))
        compose.onNodeWithTag("schedule-execution-open-${execution.id}").performClick()
        // Opening an execution's result selects its conversation, which shows the conversation
        // timeline.
        idle { it.selected?.id == execution.conversationId }
        compose.onNodeWithTag("conversation-timeline").assertExists()
    }

    @Test
    fun createsScheduleAfterPreview() {
        compose.onNodeWithTag("new-schedule").performClick()
        fillEditor("Nightly build", "15m")
        // The desktop-task menus resolve the agent and permission to one policy.
        compose.onNodeWithTag("task-agent").performScrollTo().performClick()
        // Menu entries are matched inside the popup so that the anchor showing the same text is
        // not clicked.
        compose.onNode(hasText("Coder") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithTag("task-mode").performScrollTo().performClick()
        compose.onNode(hasText(text(R.string.ui_permission_full)) and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithTag("schedule-save").assertIsNotEnabled()
        preview()
        compose.onNodeWithTag("schedule-preview").assertExists()
        compose.onNodeWithTag("schedule-save").performScrollTo().assertIsEnabled().performClick()
        idle { s -> s.schedules.any { it.name == "Nightly build" } }
        // The chosen agent "Coder" and full permission resolve to this single execution policy id.
        assertEquals("desktop-task-coder-full", state.schedules.single { it.name == "Nightly build" }.executionPolicyId)
        // A successful save closes the editor.
        compose.onNodeWithTag("schedule-editor").assertDoesNotExist()
    }

    @Test
    fun editsSchedule() {
        open("Morning summary")
        clickInDetail(text(R.string.edit))
        // Editing fills the editor from the viewed schedule, which sets selectedSchedule.
        idle { it.selectedSchedule != null }
        // A null expression keeps the schedule's existing interval.
        fillEditor("Morning digest", null)
        preview()
        compose.onNodeWithTag("schedule-save").performScrollTo().performClick()
        // After saving, the detail shows the renamed schedule.
        idle { it.viewedSchedule?.name == "Morning digest" }
    }

    @Test
    fun pausesAndResumes() {
        open("Morning summary")
        confirmAction(text(R.string.pause))
        idle { it.viewedSchedule?.enabled == false }
        confirmAction(text(R.string.resume))
        idle { it.viewedSchedule?.enabled == true }
    }

    @Test
    fun triggers() {
        open("Weekly report")
        // The count is taken before the trigger, because a new execution is expected to add to it.
        val before = state.scheduleExecutions.size
        confirmAction(text(R.string.trigger))
        idle { it.scheduleExecutions.size > before }
    }

    @Test
    fun deletesAfterConfirming() {
        open("Weekly report")
        val id = state.viewedSchedule!!.id
        clickInDetail(text(R.string.delete_schedule))
        // Delete asks for confirmation with its own text before anything is removed.
        compose.onNodeWithText(text(R.string.schedule_delete_confirm)).assertExists()
        compose.onNodeWithTag("schedule-action-confirm").performClick()
        idle { s -> s.viewedSchedule == null && s.schedules.none { it.id == id } }
    }

    @Test
    fun changedCandidateCannotBeSaved() {
        compose.onNodeWithTag("new-schedule").performClick()
        fillEditor("Nightly build", "15m")
        preview()
        // Editing the name after the preview changes the candidate, so the preview no longer
        // matches it.
        field(R.string.name).performTextReplacement("Nightly tests")
        compose.onNodeWithTag("schedule-save").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.error_preview_expired)).assertExists()
        // Nothing starting with "Nightly" was saved, neither the previewed name nor the edited
        // one.
        assertTrue(state.schedules.none { it.name.startsWith("Nightly") })
    }
}
