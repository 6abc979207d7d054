/*
 * Android view model that exposes the screen's state as a read-only StateFlow and drives
 * navigation into a conversation's detail. Opening a conversation bumps a navigation version and
 * clears the previous detail fields. It then fills them in one of three ways: fixed demo messages,
 * a restored cached detail with a background refresh, or remote reads. Each asynchronous result is
 * compared with the current version, so a later navigation discards stale updates. beginDetail
 * must precede loading and endDetail must follow it, so that detailLoading is switched off again.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable
    private val json: Json = ControlJson
    /**
     * Refresh launched after a cached restore; beginDetail cancels it so a refresh for an earlier
     * conversation cannot keep running.
     */
    private var detailRefreshJob: Job? = null
    private var client: MobileControlClient? = null
    /**
     * Counter stamped on each navigation: opening A returns 1 and opening B returns 2, so A's late
     * results compare 1 with 2 and are dropped.
     */
    private var navigationVersion = 0
    private var openingConversation = false

    fun openConversation(conversation: Conversation) {
        action {
            mutable.update { it.copy(error = "") }
            val version = beginDetail(conversation = true)
            // Clears the previous conversation's messages, runs and cursors so none of them show
            // while the new detail loads.
            mutable.update {
                it.copy(
                    page = emptyList(),
                    conversationDetail = conversation,
                    pendingSubmission = null,
                    runs = emptyList(),
                    selectedRun = null,
                    runEvents = null,
                    runsCursor = null,
                    hasMoreBefore = false,
                    snapshotCursor = null,
                    snapshotRevision = null,
                    messagePageCursor = null,
                )
            }
            try {
                if (state.value.demo) {
                    // Demo mode shows fixed in-memory messages instead of asking the owner.
                    val messages = listOf(
                        Message(
                            id = conversation.id + "-user",
                            conversationId = conversation.id,
                            seq = "1",
                            role = "user",
                            content = "请梳理移动端的开发进展。",
                            complete = true,
                            createdAt = "2026-10-04T03:00:00Z",
                        ),
                        Message(
                            id = conversation.id + "-assistant",
                            conversationId = conversation.id,
                            seq = "2",
                            role = "assistant",
                            content = "本页使用内存示例。已完成协议与原生基础工程，真实 Owner 服务仍在开发中。任务数据最终保存在桌面端或服务器。",
                            complete = true,
                            createdAt = "2026-10-04T03:01:00Z",
                        ),
                    )
                    // Demo data is still discarded if another navigation started meanwhile.
                    if (version == navigationVersion) {
                        mutable.update { it.copy(page = messages, conversationDetail = conversation) }
                    }
                } else if (restoreConversationDetail(conversation.id, version)) {
                    // The cached detail is shown at once; refresh it from the owner when one is reachable.
                    if (!state.value.ownerCacheOnly) {
                        // Not awaited, so the action finishes and endDetail clears the loading
                        // flag while this refresh continues with the same version.
                        detailRefreshJob = viewModelScope.launch {
                            try {
                                loadConversationDetail(conversation.id, version)
                            } catch (e: CancellationException) {
                                // Cancellation from beginDetail must propagate rather than be
                                // swallowed by the generic catch below.
                                throw e
                            } catch (_: Exception) {
                                // Keep showing the cached detail when the refresh fails.
                            }
                        }
                    }
                } else {
                    // With no cached detail, the load is awaited and its failures reach the outer
                    // catch.
                    loadConversationDetail(conversation.id, version)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures of a superseded navigation are dropped unless they are authentication failures.
                if (version == navigationVersion || authenticationFailure(e)) throw e
            } finally {
                // Runs on success, failure and cancellation, but only the current navigation
                // clears the loading flag.
                endDetail(version)
            }
        }
    }

    /**
     * Cancels any refresh, resets read observation, then claims a new version before marking the
     * detail as loading.
     */
    private fun beginDetail(conversation: Boolean = false): Int {
        detailRefreshJob?.cancel(); detailRefreshJob = null
        resetReadObservation()
        navigationVersion += 1
        openingConversation = conversation
        mutable.update { it.copy(detailLoading = true) }
        return navigationVersion
    }

    private fun endDetail(version: Int) {
        // A superseded call must not clear the loading flag that a newer navigation has set.
        if (version == navigationVersion) {
            mutable.update { it.copy(detailLoading = false) }
        }
    }

    private suspend fun loadConversationDetail(id: String, version: Int) {
        // In cache-only mode there is no owner to read from, so the load fails with owner_offline
        // and code 0.
        if (state.value.ownerCacheOnly) throw MobileApiException("owner_offline", 0)
        requireListCapability(schedules = false)
        val conversationValue = call { client!!.read(binding(), listOf("conversations", id)) }
        val conversation = json.decodeFromJsonElement(Conversation.serializer(), conversationValue)
        val pageValue = call { client!!.read(binding(), listOf("conversations", id, "messages")) }
        val page = json.decodeFromJsonElement(MessagePage.serializer(), pageValue)
        // Checked after both reads and before validation or persistence, so stale results are
        // neither stored nor shown.
        if (version != navigationVersion) return
        // A returned conversation whose id differs from the requested one is treated as an
        // incompatible protocol.
        if (conversation.id != id) throw MobileApiException("protocol_incompatible", 0)
        validateMessagePage(id, page)
        persistConversationDetail(id, conversationValue, pageValue, page)
        mutable.update {
            // Pending messages are reconciled against the loaded items. The paging cursor and
            // latest sequence are reset because the page comes fresh from the owner.
            val withoutSettled = reconcilePending(it.pendingMessages, page.items)
            it.copy(
                page = page.items, conversationDetail = conversation, pendingMessages = withoutSettled,
                hasMoreBefore = page.hasMoreBefore,
                snapshotCursor = page.snapshotCursor,
                snapshotRevision = page.snapshotRevision,
                messagePageCursor = null,
                latestMessageSeq = null,
            )
        }
        // Runs are loaded only after the message page is committed, and with the same version, so
        // they are subject to the same staleness check.
        loadConversationRuns(id, version)
    }

}
