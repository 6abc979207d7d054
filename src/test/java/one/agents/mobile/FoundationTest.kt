/*
 * Each test builds its subject directly, with no service or repository. The cipher test brings its
 * own in-memory key provider. The other tests call top-level functions or resource lookups with
 * fixed strings, and compare exact results or, where the text may go on, only its start.
 */
package one.agents.mobile

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import one.agents.mobile.local.AesGcmCacheCipher
import one.agents.mobile.local.CacheAssociatedData
import one.agents.mobile.local.CacheCipherException
import one.agents.mobile.local.CacheKeyProvider
import one.agents.mobile.local.CacheNamespaceId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the layers below the view model: packaged resources, the cache cipher, schedule text, markdown. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    /**
     * This context serves both the resource lookups and scheduleFrequency, which reads its text
     * from resources.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun packagedResourcesResolveByTheCommittedIds() {
        assertEquals("Agents One", context.getString(R.string.app_name))
        assertTrue(context.getString(R.string.try_demo).isNotBlank())
        // A non-null font means the font resource is packaged and resolves through its generated
        // id.
        assertNotNull(ResourcesCompat.getFont(context, R.font.manrope_semibold))
    }

    @Test
    fun cacheCipherBindsPayloadsToTheirNamespaceAndRevision() {
        // getOrCreate makes one 256-bit AES key for each namespace id and reuses it after that.
        // getExisting returns null for an id it has never seen, so this test needs no keystore at
        // all.
        val keys = object : CacheKeyProvider {
            val stored = mutableMapOf<String, SecretKey>()
            override fun getOrCreate(namespaceId: String) =
                stored.getOrPut(namespaceId) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
            override fun getExisting(namespaceId: String) = stored[namespaceId]
            override fun delete(namespaceId: String) { stored.remove(namespaceId) }
        }
        val cipher = AesGcmCacheCipher(keys)
        val namespace = CacheNamespaceId.from("https://control.example/", "owner", "space", "device", "7").value
        val data = CacheAssociatedData(namespace, "page", "conversations", "7")
        // The namespace picks the key. The encoded associated data is authenticated but not
        // encrypted, so the same encoding has to be supplied again to decrypt.
        val sealed = cipher.encrypt(namespace, "secret page".toByteArray(), data.encode())

        assertArrayEquals("secret page".toByteArray(), cipher.decrypt(namespace, sealed, data.encode()))
        assertTrue(!String(sealed, Charsets.ISO_8859_1).contains("secret page"))
        assertThrows(CacheCipherException::class.java) {
            // Only the revision in the associated data changes here, so the GCM tag check fails
            // and decryption is refused.
            cipher.decrypt(namespace, sealed, data.copy(revision = "8").encode())
        }
        // This namespace differs only in grant revision. It has no key of its own, so it cannot
        // open bytes sealed under the first namespace.
        val other = CacheNamespaceId.from("https://control.example", "owner", "space", "device", "8").value
        assertThrows(CacheCipherException::class.java) {
            cipher.decrypt(other, sealed, data.copy(namespaceId = other).encode())
        }
    }

    @Test
    fun namespaceIdNormalizesTheEndpointAndRefusesBadInput() {
        val id = CacheNamespaceId.from("HTTPS://Control.Example/api/", "o", "s", "d", "1")
        // Upper-case scheme and host and a trailing slash compare equal after normalization, while
        // a different revision does not.
        assertEquals(id, CacheNamespaceId.from("https://control.example/api", "o", "s", "d", "1"))
        assertNotEquals(id, CacheNamespaceId.from("https://control.example/api", "o", "s", "d", "2"))
        assertThrows(IllegalArgumentException::class.java) {
            CacheNamespaceId.from("ftp://control.example", "o", "s", "d", "1")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A blank space id is refused, just like a scheme other than http(s).
            CacheNamespaceId.from("https://control.example", "o", " ", "d", "1")
        }
    }

    @Test
    fun scheduleFrequencyReadsIntervalsAndCronFields() {
        assertEquals("Every 90 minutes", scheduleFrequency(context, "90m", "en"))
        assertEquals("Every hour", scheduleFrequency(context, "1h", "en"))
        assertEquals("Every minute", scheduleFrequency(context, "* * * * *", "en"))
        // Day 7 is read as Sunday. Only the start of the text is checked.
        assertTrue(scheduleFrequency(context, "0 8 * * 7", "en").startsWith("Every Sunday at 8:00"))
        assertTrue(scheduleFrequency(context, "30 9 * * 1-5", "en").startsWith("Weekdays at 9:30"))
        // Minute 61 is out of range, so the raw expression is shown instead of a description.
        assertEquals("Expression: 61 * * * *", scheduleFrequency(context, "61 * * * *", "en"))
    }

    @Test
    fun markdownKeepsAllowedLinksOnlyAndFallsBackOnDeepNesting() {
        val blocks = parseMessageMarkdown("# Title\n\n**bold** [ok](https://a.example) [no](javascript:alert(1))\n\n---")
        assertTrue(blocks.last() is MessageBlock.Rule)
        assertTrue(allowedMessageLink("mailto:me@example.com"))
        // An https link carrying user info is refused, even though the scheme itself is allowed.
        assertTrue(!allowedMessageLink("https://user@host.example"))
        // Forty nested quote markers go past the nesting the parser accepts, so the whole input
        // comes back as one prose block.
        val nested = parseMessageMarkdown(">".repeat(40) + " deep")
        assertEquals(1, nested.size)
        assertTrue(nested.single() is MessageBlock.Prose)
    }
}
