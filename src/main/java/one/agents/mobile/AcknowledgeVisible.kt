/*
 * Sends the wanted read position for the open conversation to the server and merges the server's
 * answer into the view state. The loop takes desiredRead, so positions queued while a request is
 * running are sent in later passes. After every suspension it compares the captured version and
 * connection against navigationVersion and generation, and returns once either has moved on.
 * Replies are checked before use, and a read position only ever moves forward. Authentication
 * failures drop the connection and raise a global error; other failures set readError and discard
 * the pending position.
 */
package one.agents.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ReadPosition
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding
import kotlin.text.Regex

internal suspend fun MobileViewModel.acknowledgeVisible(
    version: Int,
    connection: Int,
    conversationId: String,
    decimal: Regex,
    api: MobileControlClient,
    ownerBinding: OwnerBinding,
) {
    try {
        // Sends pending read positions until none is left or the view has moved on.
        while (true) {
            // Returns if the user navigated elsewhere or the connection was replaced, so a stale
            // loop stops and does not touch newer state.
            if (version != navigationVersion || connection != generation) return
            if (state.value.selected?.id != conversationId) return
            val sequence = desiredRead ?: return
            // Clears the slot before sending, so a position set while the request is running is
            // picked up in the next pass rather than lost.
            desiredRead = null
            attemptedRead = sequence
            ensureCredentials()
            // Checked again because ensureCredentials can suspend, and the view may have changed
            // meanwhile.
            if (version != navigationVersion || connection != generation) return
            val body = call { api.markRead(ownerBinding, conversationId, sequence) }
            val position = json.decodeFromJsonElement(ReadPosition.serializer(), body)
            if (
                version != navigationVersion ||
                connection != generation
            ) {
                return
            }
            // The reply must name the same conversation, hold only digits matching decimal, and
            // not fall below the requested sequence; a request for 12 answered with 11 is
            // rejected.
            if (
                position.conversationId != conversationId ||
                !decimal.matches(position.lastReadMessageSeq) ||
                position.lastReadMessageSeq.toBigInteger() < sequence.toBigInteger()
            ) {
                throw MobileApiException("protocol_incompatible", 0)
            }
            // The position is applied both to the selected conversation and to its entry in the
            // list, and readError is cleared after a success.
            mutable.update { current ->
                current.copy(
                    selected = current.selected
                        ?.withReadPosition(conversationId, position),
                    conversations = current.conversations.map {
                        it.withReadPosition(conversationId, position)
                    },
                    readError = null,
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrows cancellation so the coroutine actually stops instead of reporting it as a read
        // failure.
        throw error
    } catch (error: Exception) {
        // Failures from a stale navigation or connection are dropped silently.
        if (
            version == navigationVersion &&
            connection == generation
        ) {
            if (authenticationFailure(error)) {
                clearConnection()
                mutable.update {
                    it.copy(
                        error = errorCode(error),
                    ).withFailure(
                        "global",
                        errorCode(error),
                        (error as? MobileApiException)?.requestId,
                    )
                }
            } else {
                mutable.update {
                    it.copy(
                        readError = errorCode(error),
                    ).withFailure(
                        "read",
                        errorCode(error),
                        (error as? MobileApiException)?.requestId,
                    )
                }
                // Discards any queued position, so a failed read is not retried until a new one is
                // requested.
                desiredRead = null
            }
        }
    }
}

/**
 * Only moves forward. If the stored sequence is 15 and the reply says 12, the conversation is
 * returned unchanged. Values are compared as BigInteger, so long digit strings keep their exact
 * order.
 */
private fun Conversation.withReadPosition(
    conversationId: String,
    position: ReadPosition,
): Conversation =
    if (
        id == conversationId &&
        position.lastReadMessageSeq.toBigInteger() >
        lastReadMessageSeq.toBigInteger()
    ) {
        copy(lastReadMessageSeq = position.lastReadMessageSeq)
    } else {
        this
    }
