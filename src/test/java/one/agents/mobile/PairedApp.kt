/*
 * Test helper for the app's screen tests: a rule that installs the keystore stand-in, starts the
 * stand-in control service on a free loopback port, launches MainActivity under a Compose test
 * rule and points the activity's view model at the stand-in through createApi. pair() pairs
 * through the account screen's form or straight through the view model, chooses the first owner
 * space, then waits until the owner's lists are loaded.
 */
package one.agents.mobile

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.stub.AndroidKeyStoreStub
import one.agents.mobile.stub.ControlServiceStub
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Use as `@get:Rule val app = PairedApp()`; [compose] is the Compose rule on MainActivity. */
class PairedApp(private val pageSize: Int = 50, private val runDelayMs: Long = 50) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var service: ControlServiceStub
        private set

    /** The activity's view model, the instance MainActivity and the shell use. */
    val model: MobileViewModel
        get() = ViewModelProvider(compose.activity as ComponentActivity)[MobileViewModel::class.java]

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                // The default view-model factory is a process-wide singleton holding the first
                // test's Application (and so its preferences and cache); every test gets its own.
                ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                AndroidKeyStoreStub.install()
                service = ControlServiceStub.start(runDelayMs = runDelayMs, pageSize = pageSize)
            }

            override fun after() = service.stop()
        }).around(compose).around(object : ExternalResource() {
            override fun before() = useStandIn()
        }).apply(base, description)

    /** Points the view model's client factory at the stand-in, with plain HTTP allowed on loopback. */
    fun useStandIn() {
        compose.runOnIdle {
            model.createApi = { endpoint, token -> MobileControlClient(endpoint, token, allowLoopbackHttpForTests = true) }
        }
    }

    /**
     * Pairs with the stand-in, through the account screen's form when [throughScreen], otherwise
     * through model.pair, and waits until the owner is loaded with its conversations and schedules.
     */
    fun pair(throughScreen: Boolean = false, deviceLabel: String = "Test phone") {
        if (throughScreen) {
            val context = compose.activity
            compose.onNodeWithTag("field:${context.getString(R.string.endpoint)}").performTextReplacement(service.endpoint)
            compose.onNodeWithTag("field:${context.getString(R.string.invitation)}").performTextReplacement(service.invitation)
            compose.onNodeWithTag("field:${context.getString(R.string.device_label)}").performTextReplacement(deviceLabel)
            button(context.getString(R.string.pair)).performScrollTo().performClick()
        } else {
            compose.runOnIdle { model.pair(service.endpoint, service.invitation, deviceLabel) }
        }
        // The stand-in has two owner spaces, so the app waits for a choice: the first is taken.
        waitFor(20_000) { model.state.value.let { !it.busy && it.owners.isNotEmpty() } }
        compose.runOnIdle { model.state.value.let { if (it.owner == null) model.selectOwner(it.owners.first()) } }
        waitFor(20_000) {
            val state = model.state.value
            state.owner != null && !state.busy && state.conversations.isNotEmpty() && state.schedules.isNotEmpty()
        }
    }

    /** The button labelled [text] (a row showing the same text is not a button). */
    fun button(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Waits until [condition] holds, letting the main looper's clock run on (the view model's
     * delays are posted there) and the stand-in answer on its threads.
     */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!compose.runOnIdle(condition)) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms: ${model.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }
}
