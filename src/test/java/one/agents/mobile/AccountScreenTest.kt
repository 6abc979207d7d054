/*
 * The app shell and the account screen, driven through MainActivity against the stand-in control
 * service: the start on the pairing form, pairing, the owner switch, the computer name, language
 * and appearance, operation receipts, revoke, forget and the demo.
 */
package one.agents.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.ColorUtils
import java.time.Duration
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreenTest {
    /**
     * Every test reaches the activity, the view model, its preferences, the service and the
     * waitFor and button helpers through this rule; tests that never call app.pair stay on the
     * pairing form, as the first test checks.
     */
    @get:Rule val app = PairedApp()

    /**
     * Strings are resolved through the activity's own resources, with any format arguments, so the
     * expected text is built the same way the screen builds it.
     */
    private fun text(id: Int, vararg args: Any) = app.compose.activity.getString(id, *args)
    private fun node(id: Int) = app.compose.onNodeWithText(text(id))
    /**
     * Input fields are found by the tag "field:" followed by their label text, so a changed label
     * string also changes the tag.
     */
    private fun field(id: Int) = app.compose.onNodeWithTag("field:${text(id)}")
    /**
     * The account tab is only in the tab bar, which is absent until the app is paired, so this
     * works only after pairing.
     */
    private fun showAccount() = node(R.string.account).performClick()

    @Test
    fun startsOnThePairingFormWherePairNeedsEveryField() {
        // The endpoint is filled alone, then with a blank invitation, then with a real one; Pair
        // is enabled only in the last case, so whitespace does not count as a filled field.
        field(R.string.endpoint).assertIsDisplayed()
        // Unpaired, the tab bar is not shown.
        node(R.string.conversations).assertDoesNotExist()
        field(R.string.endpoint).performTextReplacement(app.service.endpoint)
        app.button(text(R.string.pair)).assertIsNotEnabled()
        field(R.string.invitation).performTextReplacement("   ")
        app.button(text(R.string.pair)).assertIsNotEnabled()
        field(R.string.invitation).performTextReplacement(app.service.invitation)
        app.button(text(R.string.pair)).assertIsEnabled()
    }

    @Test
    fun pairingShowsThePhraseCanBeCancelledAndReachesTheOwnersLists() {
        field(R.string.endpoint).performTextReplacement(app.service.endpoint)
        field(R.string.invitation).performTextReplacement(app.service.invitation)
        // The form can be taller than the screen, so the button is scrolled into view before the
        // click.
        app.button(text(R.string.pair)).performScrollTo().performClick()
        // The claim arrives asynchronously; the phrase expected on screen is then formatted from
        // that claim's verificationPhrase through the verification_phrase resource.
        app.waitFor { app.model.state.value.claim != null }
        app.compose.onNodeWithText(text(R.string.verification_phrase, app.model.state.value.claim!!.verificationPhrase)).performScrollTo().assertIsDisplayed()
        node(R.string.cancel).performScrollTo().performClick()
        // Waiting for both a cleared claim and an idle model makes sure the cancel has finished
        // before paired is read.
        app.waitFor { app.model.state.value.claim == null && !app.model.state.value.busy }
        assertEquals(false, app.model.state.value.paired)

        // A second pairing through the form after the cancel shows that a cancelled claim does not
        // block a new one.
        app.pair(throughScreen = true)
        app.compose.onNodeWithText(app.model.state.value.conversations.first().title).assertIsDisplayed()
        node(R.string.schedules).performClick()
        app.compose.onNodeWithText(app.model.state.value.schedules.first().name).assertIsDisplayed()
        // Pairing through the screen leaves this device label in preferences.
        assertEquals("Test phone", app.model.preferences.deviceLabel)
    }

    @Test
    fun theOwnerSpaceIsChosenFromTheHeaderAndTheAccountScreen() {
        app.pair()
        // The destructuring needs at least two owner spaces in state; the second is expected to
        // hold only "Garden plan" and no schedules.
        val (first, second) = app.model.state.value.owners
        val firstTitles = app.model.state.value.conversations.map { it.title }
        // True only when the model is idle, the chosen owner is active and the titles match in
        // order, so a half-finished switch does not pass.
        fun shows(owner: OwnerSpace, titles: List<String>) = app.model.state.value.let {
            !it.busy && it.owner?.ownerId == owner.ownerId && it.conversations.map { row -> row.title } == titles
        }
        // The header opens the owner-space dialog, which lists both spaces and loads the one chosen.
        app.compose.onNodeWithText("Agents One").performClick()
        node(R.string.select_source).assertIsDisplayed()
        // The owner list is refreshed and the test waits for it before a space is picked.
        node(R.string.refresh).performClick()
        app.waitFor { !app.model.state.value.busy }
        app.compose.onNodeWithText(second.label).performClick()
        // The dialog closes on the choice itself, before the new lists have loaded.
        node(R.string.select_source).assertDoesNotExist()
        app.waitFor { shows(second, listOf("Garden plan")) }
        assertTrue(app.model.state.value.schedules.isEmpty())
        // The account screen's switch sheet goes back to the first.
        showAccount()
        node(R.string.ui_owner_refresh).performClick()
        app.waitFor { !app.model.state.value.busy }
        node(R.string.ui_switch_owner).performClick()
        // Each entry in the switch sheet is tagged with both the owner id and the space id.
        app.compose.onNodeWithTag("owner-space:${first.ownerId}:${first.spaceId}").performClick()
        // Going back also needs a non-empty schedule list, so schedules reload for the first space
        // too.
        app.waitFor { shows(first, firstTitles) && app.model.state.value.schedules.isNotEmpty() }
    }

    @Test
    fun computerNameLanguageAndAppearanceAreKeptAndTheThemeFollows() {
        app.pair()
        showAccount()
        // The owner label appears more than once on screen; the first match opens the computer
        // name form.
        app.compose.onAllNodesWithText(app.model.state.value.owner!!.label)[0].performClick()
        // The stored name is "Studio", without the padding typed here, so saving trims the input;
        // it is kept per owner id.
        field(R.string.ui_computer_name).performTextReplacement("  Studio  ")
        node(R.string.save).performClick()
        app.compose.onAllNodesWithText("Studio")[0].assertIsDisplayed()
        assertEquals("Studio", app.model.preferences.computerName("owner-1"))

        node(R.string.language).performScrollTo().performClick()
        node(R.string.language_zh).performClick()
        app.compose.onNodeWithText(text(R.string.language_zh)).assertIsDisplayed()
        // The language preference is kept as a language tag, "zh-CN" for Chinese.
        assertEquals("zh-CN", app.model.preferences.language)

        // The default appearance gives a light background here; after choosing dark it must fall
        // below 0.2.
        assertTrue(backgroundLuminance() > 0.5)
        node(R.string.appearance).performScrollTo().performClick()
        node(R.string.appearance_dark).performClick()
        node(R.string.close).performClick()
        // Waiting for idle lets the new theme be drawn before the pixel is sampled.
        app.compose.waitForIdle()
        assertEquals("dark", app.model.preferences.appearance)
        assertTrue(backgroundLuminance() < 0.2)
    }

    @Test
    fun theChosenLanguageIsShownAndKeptByANewActivityAndViewModel() {
        app.pair()
        showAccount()
        node(R.string.language).performScrollTo().performClick()
        node(R.string.language_zh).performClick()
        // The account screen and the tab bar, then the conversation list, read the Chinese strings.
        for (label in listOf("语言", "账户", "对话")) app.compose.onNodeWithText(label).assertIsDisplayed()
        app.compose.onNodeWithText("对话").performClick()
        app.compose.onNodeWithText("新建对话").assertIsDisplayed()
        val before = app.model
        // Clearing the view model store before recreating forces a new MobileViewModel, so the
        // Chinese labels afterwards must come from the saved preference and not from the old
        // model.
        app.compose.activity.viewModelStore.clear()
        app.compose.activityRule.scenario.recreate()
        assertTrue(app.model !== before)
        app.compose.onNodeWithText("对话").assertIsDisplayed()
        app.compose.onNodeWithText("账户").performClick()
        app.compose.onNodeWithText("语言").performScrollTo().performClick()
        node(R.string.language_en).performClick()
        app.compose.onNodeWithText("Language").assertIsDisplayed()
        app.compose.onNodeWithText("Conversations").assertIsDisplayed()
    }

    @Test
    fun receiptsAreListedAndRefreshed() {
        app.pair()
        showAccount()
        // A write made on this device's grant outside the app shows once the receipts are refreshed.
        val schedule = app.model.state.value.schedules.first { it.enabled }
        // A second client built with this device's own access token makes a write on the same
        // grant without going through the app.
        val outside = MobileControlClient(app.service.endpoint, { app.model.preferences.credentials()?.accessToken }, allowLoopbackHttpForTests = true)
        val owner = app.model.state.value.owner!!
        outside.write(OwnerBinding(owner.ownerId, owner.spaceId), listOf("schedules", schedule.id, "pause"), null, MobileControlClient.newMutationId(), schedule.revision)
        // Refreshes closer than 30 s apart are skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        node(R.string.operations).performScrollTo().performClick()
        // This button triggers the receipts refresh; exactly one receipt, the outside pause, is
        // expected afterwards.
        node(R.string.retry_recovery).performClick()
        app.waitFor { app.model.state.value.operations.isNotEmpty() }
        val receipt = app.model.state.value.operations.single()
        // A receipt row reads as its operation id, a middle dot, and the translated state.
        app.compose.onNodeWithText("${receipt.operationId} · ${text(R.string.state_applied)}").assertIsDisplayed()
    }

    @Test
    fun revokeEndsTheGrantOnTheServiceAndReturnsToThePairingForm() {
        app.pair()
        // The token is read before revoking, because revoking clears the stored credentials.
        val token = app.model.preferences.credentials()!!.accessToken
        showAccount()
        node(R.string.c_device_permission).performScrollTo().performClick()
        node(R.string.revoke).performClick()
        app.waitFor { !app.model.state.value.paired }
        field(R.string.invitation).assertExists()
        assertNull(app.model.preferences.credentials())
        // The old token must now be refused by the service with status 401.
        val error = assertThrows(MobileApiException::class.java) {
            MobileControlClient(app.service.endpoint, { token }, allowLoopbackHttpForTests = true).listOwners()
        }
        assertEquals(401, error.status)
    }

    @Test
    fun forgetDropsTheConnectionButKeepsTheEndpoint() {
        app.pair()
        showAccount()
        node(R.string.forget).performScrollTo().performClick()
        app.waitFor { !app.model.state.value.paired }
        field(R.string.invitation).assertExists()
        assertNull(app.model.preferences.credentials())
        // Unlike the credentials, the endpoint stays in preferences, so pairing again needs only a
        // new invitation.
        assertEquals(app.service.endpoint, app.model.preferences.endpoint)
    }

    @Test
    fun theDemoShowsSampleListsWithoutAService() {
        // The demo is reached from the unpaired form and shows its own sample titles in both tabs.
        node(R.string.try_demo).performScrollTo().performClick()
        app.compose.onNodeWithText("移动端实施契约").assertIsDisplayed()
        node(R.string.schedules).performClick()
        app.compose.onNodeWithText("每日工作摘要").assertIsDisplayed()
    }

    /** Luminance of the app's background, read from a drawing of the activity's window. */
    private fun backgroundLuminance(): Double {
        // One pixel two from the right edge at mid-height is taken as the background;
        // calculateLuminance returns a value from 0 for black to 1 for white.
        val root = app.compose.activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on idle so the window reflects the latest composition.
        app.compose.runOnIdle { root.draw(Canvas(picture)) }
        return ColorUtils.calculateLuminance(picture.getPixel(root.width - 2, root.height / 2))
    }
}
