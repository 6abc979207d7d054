/*
 * Loads a conversation's detail and, on failure, records the error code and request id as a
 * message failure in state, but only while the same conversation stays selected under the same
 * navigation version.
 */
package one.agents.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import one.agents.mobile.contract.Conversation
import one.agents.mobile.net.MobileApiException

private class OpenConversationErrorHandler(
    private val model: MobileViewModel,
    private val conversation: Conversation,
    private val version: Int,
) {
    suspend fun run() {
        try {
            model.loadConversationDetail(conversation.id, version)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it never shows up as a message error.
            throw error
        } catch (error: Exception) {
            // The connection is cleared on authentication failure even when the error itself is no
            // longer shown.
            if (model.authenticationFailure(error)) model.clearConnection()
            if (version == model.navigationVersion) {
                if (model.state.value.selected?.id == conversation.id) {
                    model.mutable.update {
                        it.copy(messageError = model.errorCode(error))
                            .withFailure("message", model.errorCode(error), (error as? MobileApiException)?.requestId)
                    }
                }
            }
        }
    }
}
