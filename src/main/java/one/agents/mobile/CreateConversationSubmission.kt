/*
 * Extends the view model with a suspend routine that validates the prompt, derives a title and
 * posts a create-conversation request, then opens the new conversation's detail and posts the
 * prompt as a turn with the loaded revision. Progress is kept in `mutable` (creation and
 * composerDraft) and in `createdDraft`, which pairs a draft key with a created
 * conversation id. onSubmitted runs on the main dispatcher after the pending creation is recorded
 * and before any request is sent. beginDetail and endDetail bracket the detail work, and endDetail
 * always runs in the finally block.
 */
package one.agents.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.net.MobileApiException

/**
 * Creates a conversation from the composer draft and, when a prompt is given,
 * submits it as the conversation's first turn.
 *
 * A conversation that was created but whose first turn has not been sent yet is
 * remembered in `createdDraft`, so retrying the same draft reuses it instead of
 * creating another conversation; a different draft is rejected while one is held.
 */
internal suspend fun MobileViewModel.createConversationSubmission(
    prompt: String,
    title: String,
    policy: ExecutionPolicy,
    onSubmitted: () -> Unit,
) {
    // A blank prompt skips validation because no turn will be sent; any schema failure becomes a
    // plain invalid_input 422.
    if (prompt.isNotBlank()) {
        try {
            validateMobileSchema(
                "CreateTurnInput",
                buildJsonObject {
                    put("text", prompt)
                    put("executionPolicyId", policy.id)
                },
            )
        } catch (e: MobileApiException) {
            throw MobileApiException("invalid_input", 422)
        }
    }
    // Without a title, the prompt's first line is cut to 80 chars, and a trailing high surrogate
    // is dropped so a split pair is not kept; for example, a surrogate pair at positions 79–80
    // leaves 79 chars.
    val createTitle = title.trim().ifBlank { prompt.trim().lineSequence().firstOrNull().orEmpty().take(80).dropLastWhile { it.isHighSurrogate() } }
    val bodyJson = buildJsonObject {
        put("title", createTitle)
        put("runtimeId", policy.runtimeId)
        put("executionPolicyId", policy.id)
        policy.projectId?.let { put("projectId", it) }
    }
    // Owner, space, data epoch, exact request body and prompt are joined with NUL; a change to any
    // of them makes a different draft.
    val draftKey = listOf(
        binding().ownerId,
        binding().spaceId,
        state.value.owner?.dataEpoch,
        bodyJson.toString(),
        prompt,
    ).joinToString("\u0000")
    // While a conversation is held, only the identical draft may continue; any other draft gets a
    // 409.
    if (createdDraft != null && createdDraft?.first != draftKey) {
        throw MobileApiException("original_submission_resolved", 409)
    }
    val owner = state.value.owner ?: throw MobileApiException("owner_offline", 503)
    mutable.update {
        it.copy(
            creation = PendingConversationCreation(
                title = title,
                prompt = prompt,
                policy = policy,
                ownerId = owner.ownerId,
                spaceId = owner.spaceId,
                epoch = owner.dataEpoch,
            ),
        )
    }
    withContext(Dispatchers.Main) { onSubmitted() }

    // On a retry with a held conversation, creation is skipped and the receipt is null.
    val createReceipt = if (createdDraft == null) {
        submit(
            suffix = listOf("conversations"),
            body = bodyJson,
            expectedAction = "createConversation",
        )
    } else {
        null
    }

    if (prompt.isBlank()) {
        mutable.update { it.copy(creation = null) }
        return
    }

    val createdConversationId = createReceipt?.let { receipt ->
        val resource = receipt.resourceRef
        // Only an applied receipt that points to a conversation resource is accepted.
        if (receipt.status != "applied" || resource == null || resource.type != "conversation") {
            throw MobileApiException("reconciliation_required", 409)
        }
        resource.id
    }
    // The held id wins; if neither source gives an id, the call fails.
    val conversationId = createdDraft?.second
        ?: createdConversationId
        ?: throw MobileApiException("protocol_incompatible", 0)
    // Recorded before detail loading, so a failure before createdDraft is cleared lets a retry
    // reuse this conversation.
    createdDraft = draftKey to conversationId

    val target = beginDetail(true)
    // Reuses a still-sending message with the same conversation and text, so a retry does not
    // stage a duplicate.
    val pending = state.value.pendingMessages.firstOrNull {
        it.conversationId == conversationId && it.text == prompt && it.delivery == "sending"
    } ?: stagePendingMessage(conversationId, prompt)
    try {
        loadConversationDetail(conversationId, target)
        val detail = state.value.selected ?: throw MobileApiException("reconciliation_required", 409)
        mutable.update { it.copy(composerDraft = "", creation = null) }
        // Cleared before the turn is sent, so if the turn fails, a later retry creates a new
        // conversation.
        createdDraft = null
        try {
            val turnBody = buildJsonObject {
                put("text", prompt)
                put("executionPolicyId", policy.id)
                policy.projectId?.let { put("projectId", it) }
            }
            submit(listOf("conversations", conversationId, "turns"), turnBody, detail.revision, expectedAction = "createTurn")
            markPendingMessage(pending.id, "accepted")
        } catch (error: Exception) {
            // reconciliation_required marks the message uncertain; any other error marks it
            // failed.
            markPendingMessage(
                pending.id,
                if (errorCode(error) == "reconciliation_required") "uncertain" else "failed",
            )
            throw error
        }
        loadConversationDetail(conversationId, target)
    } finally {
        endDetail(target)
    }
}
