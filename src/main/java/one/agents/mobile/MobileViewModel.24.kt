/*
 * Keeps the mobile screen state in a StateFlow and fills it from paged list responses for
 * schedules and task conversations. fetchAndApplyListPage fetches a page, then has applyListPage
 * decode it, check it and merge it into state. After that it records whether persisting the page
 * changed anything and clears the matching loading flag. A failed check throws MobileApiException
 * with code protocol_incompatible before state changes, so the previous list stays in place.
 * readProjects and readRuntimes decode every row from readEventPages and reject lists with
 * repeated ids.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ConversationPage
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.ScheduleSummaryPage
import one.agents.mobile.contract.Runtime
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * With ignoreUnknownKeys false, an unexpected field fails the decode instead of being dropped.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * Every change goes through update, so each writer copies from the latest value.
     */
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()

    private fun applyListPage(
        schedules: Boolean,
        response: JsonElement,
        query: String?,
        selection: MobileListSelection,
        append: Boolean,
    ) {
        if (schedules) {
            val value: ScheduleSummaryPage =
                json.decodeFromJsonElement(ScheduleSummaryPage.serializer(), response)
            // A page is rejected if any item falls outside the current selection or an id repeats
            // within the page; for example, ids [a, b, a] give 2 distinct ids against 3 items.
            if (
                value.items.any { !selection.matches(it) } ||
                value.items.map { it.id }.distinct().size != value.items.size
            ) {
                throw MobileApiException("protocol_incompatible", 0)
            }
            mutable.update {
                // When appending, held rows come first and distinctBy keeps the first occurrence,
                // so a re-sent id keeps its earlier copy; otherwise the page replaces the list.
                it.copy(
                    schedules = if (append) {
                        (it.schedules + value.items).distinctBy { schedule -> schedule.id }
                    } else {
                        value.items
                    },
                    schedulesNextCursor = value.nextCursor,
                    schedulesUnavailableReason = null,
                    schedulesQuery = query,
                    schedulesSelection = selection,
                )
            }
            return
        }
        val page = json.decodeFromJsonElement(ConversationPage.serializer(), response)
        // Quick chats are kept out of the task list.
        val visible = page.items.filter { it.sourceKind != "quick_chat" }
        // Selection is checked only on visible rows, but duplicate ids are counted over the whole
        // page, quick chats included.
        if (
            visible.any { !selection.matches(it) } ||
            page.items.map { it.id }.distinct().size != page.items.size
        ) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        mutable.update {
            // Appending also strips quick chats already held in state, so the merged list never
            // contains them.
            val conversations = when {
                !append -> visible
                else -> it.conversations
                    .filterNot { it.sourceKind == "quick_chat" } + visible
            }.distinctBy(Conversation::id)
            it.copy(
                conversations = conversations,
                historyNextCursor = page.nextCursor,
                historyUnavailableReason = null,
                tasksQuery = query,
                tasksSelection = selection,
            )
        }
    }

    private suspend fun fetchAndApplyListPage(
        schedules: Boolean,
        query: String?,
        selection: MobileListSelection,
        requestedCursor: String? = null,
        append: Boolean = false,
    ) {
        val response = listPage(schedules, query, requestedCursor, selection)
        applyListPage(schedules, response, query, selection, append)
        // Persistence runs only after the page is applied in memory; if decoding or checking
        // throws, nothing is persisted and the loading flags are left as they were.
        val repositoryChanged =
            persistListPage(schedules, response, query, selection, requestedCursor)
        mutable.update {
            it.copy(
                schedulesLoading = when (schedules) {
                    true -> false
                    else -> it.schedulesLoading
                },
                historyLoading = when {
                    schedules -> it.historyLoading
                    else -> false
                },
                listPersistenceError = if (repositoryChanged) null else it.listPersistenceError,
            )
        }
    }

    internal suspend fun readProjects(
        api: MobileControlClient,
        owner: OwnerBinding,
    ): List<Project> = readEventPages(api, owner, "projects", "ProjectPage").map {
        json.decodeFromJsonElement(Project.serializer(), it)
    }.also { rows ->
        if (rows.distinctBy(Project::id).size != rows.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
    }

    private suspend fun readRuntimes(
        api: MobileControlClient,
        owner: OwnerBinding,
    ): List<Runtime> = readEventPages(api, owner, "runtimes", "RuntimePage").map {
        json.decodeFromJsonElement(Runtime.serializer(), it)
    }.also { rows ->
        if (rows.distinctBy(Runtime::id).size != rows.size) {
            throw MobileApiException("protocol_incompatible", 0)
        }
    }

}
