/*
 * View models for tests that drive the view model directly against the stand-in control service:
 * built as the platform builds them, except that the client may use plain HTTP on loopback, with a
 * wait that runs the main looper (and its clock) and a pairing that ends on a loaded owner.
 */
package one.agents.mobile

import android.app.Application
import android.os.Looper
import java.time.Duration
import one.agents.mobile.net.MobileControlClient
import org.robolectric.Shadows.shadowOf

internal fun standInModel(app: Application) = MobileViewModel(
    app,
    DevicePreferences(app),
    { endpoint, token -> MobileControlClient(endpoint, token, allowLoopbackHttpForTests = true) },
    { MobileCacheRepository(it) },
)

/** Runs the main looper (and its clock, for the pairing poll) until [condition] holds. */
internal fun waitFor(model: MobileViewModel, condition: (MobileState) -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition(model.state.value)) {
        check(System.currentTimeMillis() < end) { "not reached: ${model.state.value}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Pairs a new view model and waits until the first owner space is loaded with its lists and catalogues. */
internal fun pairedStandInModel(app: Application, endpoint: String, invitation: String, deviceLabel: String): MobileViewModel {
    val model = standInModel(app)
    model.pair(endpoint, invitation, deviceLabel)
    // The stand-in has two owner spaces, so the app waits for a choice: the first is taken.
    waitFor(model) { !it.busy && it.owners.isNotEmpty() }
    model.selectOwner(model.state.value.owners.first())
    waitFor(model) {
        it.owner != null && !it.busy && it.conversations.isNotEmpty() && it.schedules.isNotEmpty() &&
            it.runtimes.isNotEmpty() && it.policies.isNotEmpty()
    }
    return model
}
