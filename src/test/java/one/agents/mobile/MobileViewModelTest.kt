/*
 * The view model against the stand-in control service: pairing through to a loaded owner, and a
 * restart that shows the remembered owner and its cached lists before the network answers.
 */
package one.agents.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import one.agents.mobile.stub.AndroidKeyStoreStub
import one.agents.mobile.stub.ControlServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ControlServiceStub

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        service = ControlServiceStub.start(runDelayMs = 50)
    }

    @After
    fun stop() {
        runCatching { service.stop() }
    }

    private fun pairedModel() = pairedStandInModel(app, service.endpoint, service.invitation, " Test phone ")

    @Test
    fun pairingLoadsTheOwner() {
        val state = pairedModel().state.value
        assertTrue(state.paired)
        assertNull(state.claim)
        assertNull(state.error)
        assertEquals("Test phone", state.deviceLabel)
        assertEquals(false, state.ownerCacheOnly)
        val preferences = DevicePreferences(app)
        assertEquals(service.endpoint, preferences.endpoint)
        assertNotNull(preferences.credentials())
    }

    @Test
    fun restartShowsTheCachedOwnerBeforeTheNetwork() {
        val before = pairedModel().state.value
        service.stop()
        val model = standInModel(app)
        // Shown at construction, before any reply: offline, cache-only, read capabilities only.
        val restored = model.state.value
        assertEquals(before.owner!!.ownerId, restored.owner?.ownerId)
        assertTrue(restored.ownerCacheOnly && restored.paired && !restored.owner!!.online)
        assertTrue(restored.owner!!.capabilities.all { it.endsWith(":read") })
        // The cached lists come back while the service cannot be reached.
        // A cache-only owner that cannot be reached is recorded, not shown as an error.
        waitFor(model) { it.failureTraces["global"] != null }
        assertEquals("owner_offline", model.state.value.failureTraces["global"]?.code)
        assertNull(model.state.value.error)
        assertEquals(before.conversations.map { it.id }, model.state.value.conversations.map { it.id })
        assertEquals(before.schedules.map { it.id }, model.state.value.schedules.map { it.id })
        assertEquals(before.runtimes.map { it.id }, model.state.value.runtimes.map { it.id })
        assertTrue(model.state.value.runtimes.none { it.healthy })
        // A filter with no cached page narrows the cached list, and a broader one brings its rows back.
        val idle = MobileListSelection(state = "idle")
        for ((selection, shown) in listOf(idle.copy(projectId = "prj-app") to 1, idle to before.conversations.size)) {
            waitFor(model) { !it.busy }
            model.selectListFilters(selection, schedules = false)
            waitFor(model) { !it.busy && it.conversationSelection == selection }
            assertEquals(shown, model.state.value.conversations.size)
        }
    }
}
