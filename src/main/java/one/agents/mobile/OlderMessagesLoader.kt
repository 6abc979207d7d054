/*
 * Fetches the page of messages older than the loaded window for one conversation and merges it
 * into the view model's state. When the server reports the cursor expired, it clears the visible
 * cursor and fetches a fresh page that replaces the window instead of extending it. Nothing is
 * applied unless the navigation version and the selected conversation still match the ones this
 * load started with, and a malformed page throws protocol_incompatible.
 */
package one.agents.mobile

import java.math.BigInteger
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.decodeFromJsonElement
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.net.MobileApiException

internal class OlderMessagesLoader(
    private val model: MobileViewModel,
    private val id: String,
    private val cursor: String,
    private val boundary: String,
    private val version: Int,
) {
    suspend fun load() {
        var replaceSnapshot = false
        val raw = try {
            model.call {
                model.client!!.read(
                    model.binding(),
                    listOf("conversations", id, "messages"),
                    mapOf("cursor" to cursor, "beforeSeq" to boundary),
                )
            }
        } catch (error: MobileApiException) {
            // Every other failure propagates; only a 410 with code cursor_expired switches to a
            // fresh read.
            if (error.code != "cursor_expired" || error.status != 410) throw error
            replaceSnapshot = true
            // Only invalidate the visible pagination cursor after the backend proves it is expired.
            if (version == model.navigationVersion) {
                model.mutable.update { it.copy(hasOlderMessages = false, messageCursor = null) }
            }
            // This read sends neither cursor nor beforeSeq, so its page becomes the whole window.
            model.call { model.client!!.read(model.binding(), listOf("conversations", id, "messages")) }
        }
        val page = model.json.decodeFromJsonElement<MessagePage>(raw)
        if (version == model.navigationVersion) {
            if (model.state.value.selected?.id == id) {
                model.validateMessagePage(id, page)
                // Prepending keeps the oldest messages first: page seqs 3,4 before loaded seqs 5,6
                // give 3,4,5,6.
                val older = if (replaceSnapshot) page.items else page.items + model.state.value.messages
                if (!replaceSnapshot) {
                    // An extending page must share the current snapshot revision, be non-empty,
                    // end strictly below the boundary compared as integers (boundary 5 rejects a
                    // last seq of 5 and accepts 4), and return a cursor different from the one
                    // sent.
                    if (
                        page.snapshotRevision != model.state.value.messageSnapshotRevision ||
                        page.items.isEmpty() ||
                        BigInteger(page.items.last().messageSeq) >= BigInteger(boundary) ||
                        page.snapshotCursor == cursor
                    ) {
                        throw MobileApiException("protocol_incompatible", 0)
                    }
                }
                // Message ids must be unique across the combined window.
                val identities = older.mapNotNull { it.id }
                if (identities.distinct().size != identities.size) {
                    throw MobileApiException("protocol_incompatible", 0)
                }
                model.mutable.update {
                    it.copy(
                        messages = older,
                        hasOlderMessages = page.hasMoreBefore,
                        messageCursor = page.snapshotCursor,
                        messageSnapshotRevision = page.snapshotRevision,
                        messageError = null,
                    )
                }
            }
        }
    }
}
