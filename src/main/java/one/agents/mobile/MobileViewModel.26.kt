/*
 * Drives the mobile screens' schedule, conversation-creation, turn and conversation-management
 * requests through one MutableStateFlow of MobileState, which callers observe read-only through
 * state. Each public operation runs its work inside action, reads the current owner and selection
 * from the flow, sends a request through client and writes results or failures back into the flow.
 * A schedule can be saved only after previewSchedule has stored the exact candidate it previewed,
 * so preview must come before save. Conversation creation keeps a pending draft with a client key
 * in the state, updated under draftMutex, so a repeat with identical inputs reuses that key.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.SchedulePreview
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    internal var client: MobileControlClient? = null
    /**
     * The candidate JSON behind the current preview; saveSchedule compares against it, so it must
     * change only together with the preview in state.
     */
    private var previewCandidate: JsonObject? = null
    internal val json: Json = Json
    /**
     * The writable source of truth; state is its read-only view for observers.
     */
    internal val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()

    fun previewSchedule(candidate: JsonObject) = action {
        val body = call { client!!.search(binding(), listOf("schedules", "preview"), candidate) }
        val preview = json.decodeFromJsonElement<SchedulePreview>(body)
        // Stored only after decoding succeeds, so a failed decode leaves the earlier candidate and
        // preview paired.
        previewCandidate = candidate
        mutable.update { it.copy(preview = preview) }
    }

    fun saveSchedule(candidate: JsonObject, onSubmitted: () -> Unit) = action {
        // Only the candidate that produced the current preview may be saved.
        val preview = mutable.value.preview ?: throw MobileApiException("preview_expired", 422)
        // JsonObject equality compares every key and value, so any edited field after previewing
        // fails with preview_expired and needs a new preview.
        if (candidate != previewCandidate) {
            throw MobileApiException("preview_expired", 422)
        }
        val existing = mutable.value.selectedSchedule
        // Map plus replaces an existing previewRevision key rather than duplicating it.
        val body = JsonObject(candidate + ("previewRevision" to JsonPrimitive(preview.previewRevision)))
        val path = listOf("schedules") + (if (existing == null) emptyList() else listOf(existing.id))
        // With no selected schedule this is POST to schedules with no revision; with a selected
        // schedule whose id is s1 it is PATCH to schedules/s1 carrying that schedule's revision.
        submit(path, body, existing?.revision, if (existing == null) "POST" else "PATCH", if (existing == null) "createSchedule" else "patchSchedule")
        clearSchedule()
        // Reached only after a successful submit and clearSchedule, so a failed save never calls
        // onSubmitted; the callback runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            onSubmitted()
        }
    }

    fun createConversation(title: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) {
        // An empty prompt is blank, so the request body omits the text field.
        createConversation(title, "", policy, onSubmitted)
    }

    fun createConversation(title: String, prompt: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) = action {
        val currentOwner = mutable.value.owner ?: throw MobileApiException("unauthorized", 401)
        // The stored key is reused only when owner, space, epoch, title, prompt and policy all
        // match, so repeated sends carry the same clientCreationKey; an edited title, for example,
        // gets a fresh random UUID.
        val key = mutable.value.creation?.takeIf {
            it.ownerId == currentOwner.ownerId &&
                it.spaceId == currentOwner.spaceId &&
                it.epoch == currentOwner.dataEpoch &&
                it.title == title &&
                it.prompt == prompt &&
                it.policy == policy
        }?.clientKey ?: UUID.randomUUID().toString()
        // The draft is recorded and persisted before the request, so it survives a failed or
        // interrupted submit and can be resumed or retried.
        draftMutex.withLock {
            mutable.update {
                it.copy(
                    creation = PendingConversationCreation(
                        key,
                        currentOwner.ownerId,
                        currentOwner.spaceId,
                        currentOwner.dataEpoch,
                        title,
                        prompt,
                        policy,
                    ),
                    creationOpen = true,
                )
            }
            persistConfiguration(mutable.value.configuration)
        }
        val response = submit(
            listOf("conversations"),
            buildJsonObject {
                put("clientCreationKey", key)
                put("title", title)
                if (prompt.isNotBlank()) {
                    put("text", prompt)
                }
                put("executionPolicyId", policy.id)
                policy.projectId?.let { put("projectId", it) }
            },
            null,
            expectedAction = "createConversation",
        )
        withContext(Dispatchers.Main) {
            onSubmitted()
        }
        // Any status other than completed keeps the draft stored and open and sets a retryable
        // error whose recovery action is retry_creation.
        if (response.status != "completed") {
            mutable.update {
                it.copy(
                    error = UserFailure("conversation_status_uncertain", "The conversation is not visible yet.", true, "Retry creation"),
                    recoveryAction = "retry_creation",
                )
            }
            return@action
        }
        draftMutex.withLock {
            // Cleared only if the draft still holds this key, because another createConversation
            // may have replaced it while the request was running.
            if (mutable.value.creation?.clientKey == key) {
                mutable.update { it.copy(creation = null, creationOpen = false) }
                persistConfiguration(mutable.value.configuration)
            }
        }
        refreshVisibleScope(reason = "receipt")
    }

    /**
     * The creation UI is reopened only when a draft exists.
     */
    fun resumeCreation() = mutable.update { it.copy(creationOpen = it.creation != null) }

    // A stored draft is only retried while it still belongs to the current owner, space and data epoch.
    fun retryCreation() {
        // On any mismatch, or with no owner, the draft stays as it is and nothing is sent.
        mutable.value.creation?.let { draft ->
            mutable.value.owner
                ?.takeIf {
                    draft.ownerId == it.ownerId &&
                        draft.spaceId == it.spaceId &&
                        draft.epoch == it.dataEpoch
                }
                ?.let { createConversation(draft.title, draft.prompt, draft.policy) }
        }
    }

    fun composerDraft(text: String) = mutable.update { it.copy(composer = text) }

    fun advance(text: String, policy: ExecutionPolicy, onSubmitted: () -> Unit = {}) {
        val state = mutable.value
        val conversation = state.selected ?: return
        // No selection, a busy state, blank text or a conversation with active runs returns
        // silently before anything is staged.
        if (state.busy || text.isBlank() || conversation.activeRunIds.isNotEmpty()) return
        // The message is staged and the composer cleared before the request, and onSubmitted runs
        // synchronously on the caller's thread.
        val local = stagePendingMessage(conversation.id, text)
        mutable.update { it.copy(composer = "") }
        onSubmitted()
        action {
            try {
                val body = buildJsonObject {
                    put("text", text)
                    put("executionPolicyId", policy.id)
                    policy.projectId?.let { put("projectId", it) }
                }
                submit(listOf("conversations", conversation.id, "turns"), body, conversation.revision, expectedAction = "createTurn")
                markPendingMessage(local.id, "accepted")
            } catch (e: Exception) {
                // reconciliation_required marks the staged message uncertain and other errors mark
                // it failed; rethrowing lets action still see the failure.
                markPendingMessage(local.id, if (errorCode(e) == "reconciliation_required") "uncertain" else "failed")
                throw e
            }
        }
    }

    fun manageConversation(conversation: Conversation, field: String, value: Boolean) = action {
        // Any field other than pinned or muted maps to archive or unarchive; for example muted
        // with false gives unmute.
        val option = when (field) {
            "pinned" -> if (value) "pin" else "unpin"
            "muted" -> if (value) "mute" else "unmute"
            else -> if (value) "archive" else "unarchive"
        }
        requireConversationManagement(conversation)
        val receipt = client!!.manageConversation(binding(), conversation.id, conversation.revision, option).requireAccepted()
        rememberOperation(receipt.operation)
        // The operation is remembered first, so it is recorded even when this check throws for a
        // status other than completed or a non-null resultEpoch.
        require(receipt.status == "completed" && receipt.resultEpoch == null) { "The operation is not complete." }
        // A second call authorizes the operation named by the receipt's authorizationOperation.
        client!!.manageConversationAuthorize(binding(), receipt.authorizationOperation).requireAccepted()
        refreshVisibleScope(reason = "receipt")
    }

    /**
     * Passes only for the selected conversation when it allows manage and the owner holds
     * conversation:manage; with no owner the capability list is empty, so scope_denied 403 is
     * thrown.
     */
    internal fun requireConversationManagement(conversation: Conversation) {
        val selected = mutable.value.selected
        if (selected?.id != conversation.id ||
            "manage" !in selected.allowedActions ||
            "conversation:manage" !in (mutable.value.owner?.capabilities ?: emptyList())
        ) throw MobileApiException("scope_denied", 403)
    }
}
