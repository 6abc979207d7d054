/*
 * What the device keeps between launches: encrypted cache pages through the project's own
 * Keystore key provider (on the in-memory keystore stand-in), the cache budget and retention
 * rules, and the device preferences.
 */
package one.agents.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.Limits
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.local.AesGcmCacheCipher
import one.agents.mobile.local.CacheBudgetExceeded
import one.agents.mobile.local.CacheBudgetKind
import one.agents.mobile.local.CacheBudgetLimits
import one.agents.mobile.local.CacheResourceKind
import one.agents.mobile.local.MobileCacheDatabase
import one.agents.mobile.stub.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application context, so the repository, the Room-style database and the
 * preferences all run against real Android storage APIs inside a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceStorageTest {
    /**
     * Every repository, database and preferences instance in a test shares this one context, so a
     * second instance reads what the first one wrote.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val endpoint = "https://control.example"

    /**
     * The keystore from AndroidKeyStoreStub must be installed before any repository is built,
     * because its key provider asks KeyStore for "AndroidKeyStore".
     */
    @Before
    fun installKeystore() = AndroidKeyStoreStub.install()

    @Test
    fun cachedPageSurvivesANewRepositoryEncryptedAndBoundToItsGrantAndOwner() = runBlocking {
        val first = MobileCacheRepository(context)
        // The namespace takes the endpoint, owner, space, device and grant revision "7"; the later
        // reads change one of these at a time to show that each one is part of the namespace.
        val namespace = first.namespace(endpoint, "owner", "space", "device", "7")
        // The selection value is itself JSON text, so it is the quoted string "\"all\"", not the
        // bare word all.
        val key = first.pageKey(namespace, "epoch", "conversations", "", listOf("state" to "\"all\""), null)
        val payload = JsonObject(mapOf("items" to JsonPrimitive("secret conversation title")))
        // The three strings after the payload come back in MobileCachePage in the same order:
        // "41", then the snapshot cursor, then the next-page cursor.
        first.writePage(namespace, "7", key, payload, "41", "snapshot-cursor-1", "next-page-2", 1_000L)
        // The first repository is closed so that the second one can only find the page in storage,
        // with nothing carried over in memory.
        first.close()

        val second = MobileCacheRepository(context)
        assertEquals(
            MobileCachePage(payload, "41", "snapshot-cursor-1", "next-page-2"),
            second.readPage(namespace, second.pageKey(namespace, "epoch", "conversations", "", listOf("state" to "\"all\""), null)),
        )
        // The key alias is a fixed prefix plus the namespace id, which gives one Keystore key for
        // each namespace.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("agents-one-mobile-cache-v1-$namespace"))
        // Another grant revision, owner, epoch or selection finds nothing.
        for (other in listOf(
            second.namespace(endpoint, "owner", "space", "device", "8"),
            second.namespace(endpoint, "other", "space", "device", "7"),
        )) {
            assertNull(second.readPage(other, second.pageKey(other, "epoch", "conversations", "", listOf("state" to "\"all\""), null)))
        }
        // Changing only the epoch gives a different page key, so the stored page is not found.
        assertNull(second.readPage(namespace, second.pageKey(namespace, "epoch2", "conversations", "", listOf("state" to "\"all\""), null)))
        // An empty selection list is also a different key from the one holding ("state",
        // "\"all\"").
        assertNull(second.readPage(namespace, second.pageKey(namespace, "epoch", "conversations", "", emptyList(), null)))
        second.close()

        // What is stored is ciphertext, for the payload and the cursor alike.
        val database = MobileCacheDatabase.open(context)
        // "directory_entry" is the kind the entry is stored under when pageKey is called without a
        // kind argument.
        val entry = database.cacheDao().entry(namespace, "directory_entry", key.resourceId)!!
        val cursor = database.cacheDao().cursor(namespace, key.feedId)!!
        // ISO_8859_1 maps each byte to exactly one character, so the search scans the raw stored
        // bytes and no decoding error can occur.
        assertFalse(String(entry.encryptedPayload, Charsets.ISO_8859_1).contains("secret"))
        assertFalse(String(cursor.encryptedCursor, Charsets.ISO_8859_1).contains("next-page"))
        database.close()
    }

    @Test
    fun overBudgetWritesDropRebuildablePagesKeepTheActiveWindowAndThenRefuse() = runBlocking {
        // The content budget is 2_600 bytes, so two pages of about 1_000 bytes each fit and a
        // third does not.
        val cache = MobileCacheRepository(context, AesGcmCacheCipher(), CacheBudgetLimits(contentBytes = 2_600))
        val namespace = cache.namespace(endpoint, "owner", "space", "device", "7")
        fun key(section: String, kind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY) =
            cache.pageKey(namespace, "epoch", section, "id", emptyList(), null, kind)
        fun page(size: Int) = JsonObject(mapOf("items" to JsonPrimitive("x".repeat(size))))
        suspend fun write(section: String, size: Int, kind: CacheResourceKind = CacheResourceKind.DIRECTORY_ENTRY) =
            cache.writePage(namespace, "7", key(section, kind), page(size), "1", "1", null, 1L)

        write("runtime-directory", 1_000)
        write("conversation-detail", 1_000, CacheResourceKind.MESSAGE)
        // If the replaced page were counted twice, the total would already be about 3_000 bytes
        // and the runtime directory page would be gone before the next check.
        write("conversation-detail", 1_000, CacheResourceKind.MESSAGE) // a replaced page is not counted twice
        assertNotNull(cache.readPage(namespace, key("runtime-directory")))
        // The third page would bring the total to about 3_000 bytes. The directory page written
        // first is dropped, and the MESSAGE page is kept.
        write("project-directory", 1_000)
        assertNull(cache.readPage(namespace, key("runtime-directory")))
        assertNotNull(cache.readPage(namespace, key("project-directory")))

        // The remaining message page plus 2_000 bytes is still over 2_600 bytes, even after the
        // other directory page is dropped, so the write is refused. The refused write is wrapped
        // in runBlocking because the lambda passed to assertThrows cannot suspend.
        val refused = assertThrows(CacheBudgetExceeded::class.java) { runBlocking { write("policy-directory", 2_000) } }
        assertEquals(CacheBudgetKind.CONTENT, refused.budgetKind)
        assertNotNull(cache.readPage(namespace, key("conversation-detail", CacheResourceKind.MESSAGE)))
        cache.close()
    }

    @Test
    fun preferencesKeepCredentialsAndOwnerContextAcrossInstancesAndForgetThem() {
        val credentials = Credentials("device", "access", "2030-01-01T00:00:00Z", "refresh", "2030-02-01T00:00:00Z", "7")
        val owner = OwnerSpace(
            "owner", "space", "Studio", "user", true, true, true, "UTC", listOf("conversation:read"),
            Limits(100, 1_000, 262_144, 30_000, 7, 1_000, 60_000), "epoch",
        )
        DevicePreferences(context).apply {
            // Inside apply, a bare endpoint would resolve to DevicePreferences.endpoint, so the
            // test's own field has to be qualified.
            saveCredentials(credentials, this@DeviceStorageTest.endpoint)
            setRotationId("rotation")
            saveLastOwnerContext(owner, "7", credentials)
        }

        val preferences = DevicePreferences(context)
        assertEquals(credentials, preferences.credentials())
        assertEquals(endpoint, preferences.endpoint)
        assertEquals("rotation", preferences.rotationId)
        // A refresh keeps the owner context for the same device and ends the rotation.
        val refreshed = credentials.copy(accessToken = "access-2", refreshCredential = "refresh-2")
        // Saving credentials without an endpoint keeps the stored endpoint and clears the rotation
        // id.
        preferences.saveCredentials(refreshed)
        assertNull(preferences.rotationId)
        assertEquals(endpoint, preferences.endpoint)
        assertEquals(LastOwnerContext(owner, "7"), preferences.lastOwnerContext(refreshed))
        assertNull(preferences.lastOwnerContext(credentials.copy(deviceId = "other-device")))
        // A different endpoint drops the owner context, even though the device is the same.
        preferences.saveCredentials(refreshed, "https://other.example")
        assertNull(preferences.lastOwnerContext(refreshed))

        preferences.forgetCredentials()
        assertNull(DevicePreferences(context).credentials())
        assertNull(DevicePreferences(context).lastOwnerContext(refreshed))
    }
}
