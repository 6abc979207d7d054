/*
 * A stand-in for the owner space behind the mobile control service (see ControlServiceStub): the
 * owner's runtimes, projects, policies, conversations, runs and schedules held in memory. It
 * applies the client's writes, carries each run to its end on a timer with an assistant message and
 * an artifact made from the prompt, keeps one receipt per client mutation id, and appends every
 * change to the event log with a rising spaceChangeSeq. Callers hold [lock] around every member.
 */
package one.agents.mobile.stub

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.imageio.ImageIO
import kotlin.concurrent.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Artifact
import one.agents.mobile.contract.Conversation
import one.agents.mobile.contract.ConversationPage
import one.agents.mobile.contract.ErrorDetails
import one.agents.mobile.contract.ExecutionPolicy
import one.agents.mobile.contract.ExecutionPolicyPage
import one.agents.mobile.contract.Limits
import one.agents.mobile.contract.MOBILE_PROTOCOL
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.MessagePage
import one.agents.mobile.contract.MobileError
import one.agents.mobile.contract.OperationReceipt
import one.agents.mobile.contract.OperationReceiptPage
import one.agents.mobile.contract.OperationResult
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.Project
import one.agents.mobile.contract.ProjectPage
import one.agents.mobile.contract.ResourceRef
import one.agents.mobile.contract.Run
import one.agents.mobile.contract.RunActivity
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.RuntimeAvatar
import one.agents.mobile.contract.RuntimePage
import one.agents.mobile.contract.Schedule
import one.agents.mobile.contract.ScheduleExecution
import one.agents.mobile.contract.ScheduleExecutionPage
import one.agents.mobile.contract.SchedulePreview
import one.agents.mobile.contract.ScheduleRecentExecution
import one.agents.mobile.contract.ScheduleSummary
import one.agents.mobile.contract.ScheduleSummaryPage
import one.agents.mobile.contract.Snapshot
import one.agents.mobile.contract.Bootstrap

/** A failure the stand-in answers with the error envelope. */
internal class StubError(val status: Int, val code: String, val details: ErrorDetails? = null) : Exception(code)

/** Encodes every field, nulls included, so replies carry exactly the contract classes' keys. */
internal val stubJson = Json { encodeDefaults = true }

internal fun stubNow(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

internal fun randomToken(prefix: String): String = prefix + UUID.randomUUID().toString().replace("-", "")

private fun <T> encode(serializer: KSerializer<T>, value: T): JsonElement = stubJson.encodeToJsonElement(serializer, value)

private val TERMINAL = setOf("succeeded", "failed", "cancelled", "timed_out")

/**
 * One owner space; a [small] one holds a single runtime and one conversation. Spaces of one
 * service share its [lock].
 */
internal class StubSpace(
    private val runDelayMs: Long, private val pageSize: Int, val ownerId: String = "owner-1", val spaceId: String = "space-1",
    private val label: String = "Stand-in desktop", small: Boolean = false, val lock: ReentrantLock = ReentrantLock(),
) {
    val changed = lock.newCondition()
    val epoch = "epoch-" + UUID.randomUUID().toString().take(8)
    val capabilities = listOf(
        "conversation:read", "conversation:create", "conversation:advance", "conversation:manage",
        "schedule:read", "schedule:manage", "schedule:trigger", "schedule:cancel", "artifact:read",
    )
    private val limits = Limits(pageSize.toLong(), 20_000, 262_144, 3_600_000, 7, 100_000, 600_000)
    /** How long this space took to answer the service's last call relayed to it; null before the first. */
    @Volatile var latencyMs: Long? = null
    val owner get() = OwnerSpace(ownerId, spaceId, label, "desktop", true, true, true, "Europe/Berlin", capabilities, limits, epoch, "stub", latencyMs)

    /** Event i carries spaceChangeSeq i + 1, so the log's size is the current revision. */
    val events = mutableListOf<JsonObject>()
    val seq: Long get() = events.size.toLong()
    private var counter = 0
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-runs").apply { isDaemon = true } }

    private val runtimes = mutableListOf<Runtime>()
    private val avatars = mutableMapOf<String, RuntimeAvatar>()
    private val projects = mutableListOf<Project>()
    private val policies = mutableListOf<ExecutionPolicy>()
    private val conversations = LinkedHashMap<String, Conversation>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val runs = LinkedHashMap<String, Run>()
    private val prompts = mutableMapOf<String, String>()
    private val runExecutions = mutableMapOf<String, String>()
    private val artifactBytes = mutableMapOf<String, ByteArray>()
    private val schedules = LinkedHashMap<String, Schedule>()
    private val executions = LinkedHashMap<String, ScheduleExecution>()
    private val previews = mutableMapOf<String, JsonObject>()
    private val receipts = LinkedHashMap<String, OperationReceipt>()

    init {
        lock.withLock {
            if (small) {
                runtimes += runtime("rt-helper", "Helper", "general", "#3BA55D")
                // Plain policies, which the app lists as rows: a read-only one and one that writes to a project.
                projects += Project("prj-garden", "Garden", listOf("pol-helper-write"))
                policies += ExecutionPolicy("pol-helper-inspect", "rt-helper", null, "inspect", true, false, listOf("use"))
                policies += ExecutionPolicy("pol-helper-write", "rt-helper", "prj-garden", "project_write", true, true, listOf("use"))
                val conversation = newConversation("Garden plan", "rt-helper", null, "runtime_conversation")
                finishRun(startTurn(conversation.id, "Plan the spring planting.").runId, "succeeded")
                return@withLock
            }
            runtimes += runtime("rt-coder", "Coder", "code", "#3B6FD8")
            runtimes += runtime("rt-writer", "Writer", "writing", "#D8843B")
            // Desktop-task policies, which the app offers through its agent, project and permission
            // menus: each runtime and project pair has the permissions that the owner allows there.
            projects += Project("prj-app", "Mobile app", listOf("desktop-task-coder-app-execute", "desktop-task-coder-app-analysis", "desktop-task-writer-auto"))
            projects += Project("prj-docs", "Documentation", listOf("desktop-task-writer-auto", "desktop-task-writer-docs-auto"))
            policies += ExecutionPolicy("desktop-task-writer-auto", "rt-writer", null, "desktop_auto", true, true, listOf("use"))
            policies += ExecutionPolicy("desktop-task-writer-analysis", "rt-writer", null, "desktop_analysis", true, false, listOf("use"))
            policies += ExecutionPolicy("desktop-task-writer-docs-auto", "rt-writer", "prj-docs", "desktop_auto", true, true, listOf("use"))
            policies += ExecutionPolicy("desktop-task-coder-analysis", "rt-coder", null, "desktop_analysis", true, false, listOf("use"))
            policies += ExecutionPolicy("desktop-task-coder-full", "rt-coder", null, "desktop_full_access", true, false, listOf("use"))
            policies += ExecutionPolicy("desktop-task-coder-app-execute", "rt-coder", "prj-app", "desktop_execute", true, true, listOf("use"))
            policies += ExecutionPolicy("desktop-task-coder-app-analysis", "rt-coder", "prj-app", "desktop_analysis", true, false, listOf("use"))
            for ((title, runtimeId, projectId, prompt) in listOf(
                listOf("Release checklist", "rt-coder", "prj-app", "List what is left before the release."),
                listOf("Changelog draft", "rt-writer", "prj-docs", "Draft the changelog for version 2."),
                listOf("Quick question", "rt-writer", null, "What is a good name for a cat?"),
            )) {
                val conversation = newConversation(title!!, runtimeId!!, projectId, if (projectId == null) "quick_chat" else "runtime_conversation")
                finishRun(startTurn(conversation.id, prompt!!).runId, "succeeded")
            }
            val morning = createSchedule(scheduleFields("Morning summary", "Summarise yesterday's changes.", "desktop-task-writer-auto", "0 9 * * 1-5", true))
            createSchedule(scheduleFields("Weekly report", "Write the weekly report.", "desktop-task-coder-analysis", "30 16 * * 5", false))
            // Three earlier runs of the morning summary, whose conversations the owner has archived.
            repeat(3) {
                trigger(morning.id, "scheduled", null)
                val execution = executions.values.last()
                finishRun(execution.runtimeRunId!!, "succeeded")
                put(conversations.getValue(execution.conversationId!!).let { it.copy(archived = true, revision = (it.revision.toLong() + 1).toString()) })
            }
        }
        timer.scheduleWithFixedDelay({ lock.withLock { fireDueSchedules() } }, 5, 5, TimeUnit.SECONDS)
    }

    fun close() = timer.shutdownNow()

    private fun nextId(prefix: String) = "$prefix-${++counter}"

    private fun runtime(id: String, name: String, category: String, hex: String): Runtime {
        // A small generated PNG: the runtime's colour with a white ring.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color.decode(hex)
            fillRect(0, 0, 64, 64)
            color = Color.WHITE
            stroke = BasicStroke(6f)
            drawOval(14, 14, 36, 36)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val avatarId = "ava-" + sha256Hex("image/png\u0000".toByteArray() + bytes)
        avatars[avatarId] = RuntimeAvatar(avatarId, id, "image/png", bytes.size.toLong(), sha256Hex(bytes), Base64.getEncoder().encodeToString(bytes))
        return Runtime(id, name, category, hex, avatarId, true, listOf("conversation", "schedule"), listOf("use"), model = "$name model")
    }

    // ---- events ----

    private fun emit(type: String, ref: ResourceRef, payload: JsonElement, revision: String? = null, run: Run? = null) {
        val seq = events.size + 1
        events += buildJsonObject {
            put("eventId", "$epoch:$seq")
            put("dataEpoch", epoch)
            put("spaceChangeSeq", seq.toString())
            put("type", type)
            put("resourceRef", encode(ResourceRef.serializer(), ref))
            revision?.let { put("resourceRevision", it) }
            run?.let { put("runId", it.runId); put("runEventSeq", it.lastRunEventSeq) }
            put("payload", payload)
        }
        changed.signalAll()
    }

    /** The log position a stream starts after: a snapshot cursor `cur-N` or a `Last-Event-ID`. */
    fun eventPosition(cursor: String?, lastEventId: String?): Int {
        val position = when {
            lastEventId != null -> lastEventId.takeIf { it.startsWith("$epoch:") }?.substringAfter(':')?.toIntOrNull()
            cursor != null -> cursor.takeIf { it.startsWith("cur-") }?.removePrefix("cur-")?.toIntOrNull()
            else -> events.size
        }
        if (position == null || position !in 0..events.size) throw StubError(410, "cursor_expired")
        return position
    }

    fun permissionChanged(deviceId: String, grantRevision: String, revoked: Boolean) = emit(
        "permission.changed",
        ResourceRef("device", deviceId),
        buildJsonObject {
            put("deviceId", deviceId); put("grantRevision", grantRevision); put("revoked", revoked)
            put("scopes", JsonArray((if (revoked) emptyList() else capabilities).map(::JsonPrimitive)))
        },
    )

    private fun put(conversation: Conversation) {
        conversations[conversation.id] = conversation
        emit("conversation.updated", ResourceRef("conversation", conversation.id), encode(Conversation.serializer(), conversation), conversation.revision)
    }

    private fun put(message: Message) {
        messages.getOrPut(message.conversationId) { mutableListOf() } += message
        emit("message.upsert", ResourceRef("conversation", message.conversationId), encode(Message.serializer(), message), message.messageRevision)
    }

    private fun put(run: Run) {
        runs[run.runId] = run
        emit("run.updated", ResourceRef("run", run.runId), encode(Run.serializer(), run), run = run)
    }

    private fun put(schedule: Schedule) {
        // Derived fields follow the stored ones on every change.
        val running = schedule.activeRunIds.isNotEmpty()
        val current = schedule.copy(
            effectiveState = if (running) "running" else if (schedule.enabled) "enabled" else "paused",
            nextRunAt = if (schedule.enabled) nextOccurrences(schedule.scheduleExpression, schedule.schedulerTimeZone, 1).firstOrNull() else null,
            allowedActions = listOfNotNull(
                "edit", if (schedule.enabled) "pause" else "resume", "trigger", "delete",
                "discard_pending".takeIf { schedule.pendingCount > 0 }, "cancel".takeIf { running },
            ),
        )
        schedules[current.id] = current
        emit("schedule.updated", ResourceRef("schedule", current.id), encode(Schedule.serializer(), current), current.revision)
    }

    private fun put(execution: ScheduleExecution) {
        executions[execution.id] = execution
        emit("schedule.execution.updated", ResourceRef("schedule", execution.scheduleId), encode(ScheduleExecution.serializer(), execution))
        schedules[execution.scheduleId]?.let { put(it.copy(recentExecution = ScheduleRecentExecution(execution))) }
    }

    // ---- reads ----

    fun bootstrap(grantRevision: String) = encode(
        Bootstrap.serializer(),
        Bootstrap(MOBILE_PROTOCOL, owner, grantRevision, stubNow(), epoch, capabilities, limits, "cur-$seq", seq.toString(), emptyList()),
    )

    /**
     * Pages by offset; a cursor names the revision it was cut from (the space's, or a collection's
     * own), so a change to it expires the cursor.
     */
    private fun <T> page(items: List<T>, cursor: String?, size: Int = pageSize, revision: Long = seq): Pair<List<T>, String?> {
        val offset = if (cursor == null) 0 else cursor.takeIf { it.startsWith("p$revision.") }
            ?.substringAfter('.')?.toIntOrNull()?.takeIf { it in 1 until items.size }
            ?: throw StubError(410, "cursor_expired")
        val end = minOf(items.size, offset + size)
        return items.subList(offset, end) to (if (end < items.size) "p$revision.$end" else null)
    }

    fun read(suffix: List<String>, query: Map<String, String>): JsonElement {
        val cursor = query["cursor"]
        val revision = seq.toString()
        return when {
            suffix == listOf("snapshots") -> snapshot(cursor, query["conversationId"])
            suffix == listOf("conversations") -> conversationPage(query)
            suffix == listOf("schedules") -> schedulePage(query)
            // The catalogues never change, so their pages keep revision 1.
            suffix == listOf("runtimes") -> page(runtimes, cursor, revision = 1).let { (items, next) -> encode(RuntimePage.serializer(), RuntimePage(items, next, "1")) }
            suffix == listOf("projects") -> page(projects, cursor, revision = 1).let { (items, next) -> encode(ProjectPage.serializer(), ProjectPage(items, next, "1")) }
            suffix == listOf("execution-policies") -> page(policies, cursor, revision = 1).let { (items, next) -> encode(ExecutionPolicyPage.serializer(), ExecutionPolicyPage(items, next, "1")) }
            suffix.size == 2 && suffix[0] == "conversations" -> encode(Conversation.serializer(), conversation(suffix[1]))
            suffix.size == 3 && suffix[0] == "conversations" && suffix[2] == "messages" -> messagePage(conversation(suffix[1]).id, cursor, query["beforeSeq"])
            suffix.size == 2 && suffix[0] == "schedules" -> encode(Schedule.serializer(), schedule(suffix[1]))
            suffix.size == 3 && suffix[0] == "schedules" && suffix[2] == "executions" -> {
                val id = schedule(suffix[1]).id
                page(executions.values.filter { it.scheduleId == id }.reversed(), cursor).let { (items, next) ->
                    encode(ScheduleExecutionPage.serializer(), ScheduleExecutionPage(items, next, revision))
                }
            }
            suffix.size == 2 && suffix[0] == "artifacts" -> encode(Artifact.serializer(), artifact(suffix[1]))
            suffix.size == 4 && suffix[0] == "runtimes" && suffix[2] == "avatars" ->
                avatars[suffix[3]]?.takeIf { it.runtimeId == suffix[1] }?.let { encode(RuntimeAvatar.serializer(), it) }
                    ?: throw StubError(404, "resource_not_found")
            else -> throw StubError(404, "resource_not_found")
        }
    }

    fun receiptPage(deviceId: String, cursor: String?, mutationId: String?): JsonElement {
        val mine = receipts.values.filter { it.deviceId == deviceId && (mutationId == null || it.clientMutationId == mutationId) }.reversed()
        // Receipts change only with writes, so their count is their revision.
        val (items, next) = page(mine, cursor, revision = receipts.size.toLong())
        return encode(OperationReceiptPage.serializer(), OperationReceiptPage(items, next, receipts.size.toString()))
    }

    private fun snapshot(cursor: String?, conversationId: String?): JsonElement {
        val rows: List<Any> = if (conversationId != null) {
            listOf(conversation(conversationId)) + runs.values.filter { it.conversationId == conversationId }
        } else conversations.values + runs.values + schedules.values
        val (items, next) = page(rows, cursor, minOf(pageSize, 100))
        return encode(Snapshot.serializer(), Snapshot(
            items.filterIsInstance<Conversation>(), items.filterIsInstance<Run>(), items.filterIsInstance<Schedule>(),
            "cur-$seq", seq.toString(), epoch, next,
        ))
    }

    private fun selectionValue(arguments: Map<String, String>, name: String) = arguments[name]?.takeIf { it.isNotEmpty() }

    private fun conversationPage(arguments: Map<String, String>, query: String? = null): JsonElement {
        val state = selectionValue(arguments, "state") ?: "all"
        val archived = selectionValue(arguments, "archived") == "true"
        val projectId = selectionValue(arguments, "projectId")
        val rows = conversations.values.filter {
            it.sourceKind == "quick_chat" ||
                (state == "all" || it.activity == state) && it.archived == archived && (projectId == null || it.projectId == projectId)
        }.filter { query == null || it.title.contains(query, true) || it.lastMessagePreview.orEmpty().contains(query, true) }
            .sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt }.thenBy { it.id })
        val (items, next) = page(rows, arguments["cursor"])
        return encode(ConversationPage.serializer(), ConversationPage(items, next, seq.toString()))
    }

    private fun schedulePage(arguments: Map<String, String>, query: String? = null): JsonElement {
        val state = selectionValue(arguments, "state") ?: "all"
        val projectId = selectionValue(arguments, "projectId")
        val rows = schedules.values.filter {
            (state == "all" || it.effectiveState == state) && (projectId == null || it.projectId == projectId) &&
                (query == null || it.name.contains(query, true) || it.prompt.contains(query, true))
        }.sortedBy { it.name }.map {
            ScheduleSummary(it.id, it.name, it.runtimeId, it.projectId, it.executionPolicyId, it.scheduleExpression, it.schedulerTimeZone,
                it.enabled, it.effectiveState, it.concurrencyPolicy, it.timeoutMs, it.nextRunAt, it.recentExecution, it.activeRunIds,
                it.pendingCount, it.revision, it.allowedActions, it.restrictionReason)
        }
        val (items, next) = page(rows, arguments["cursor"])
        return encode(ScheduleSummaryPage.serializer(), ScheduleSummaryPage(items, next, seq.toString()))
    }

    /**
     * The newest messages first, then older pages: the snapshot cursor names the revision and the
     * oldest sequence the page holds, so older pages stay on the first page's revision.
     */
    private fun messagePage(conversationId: String, cursor: String?, beforeSeq: String?): JsonElement {
        val all = messages[conversationId].orEmpty()
        var revision = seq.toString()
        val rows = if (cursor == null) all else {
            revision = cursor.takeIf { it.startsWith("m") }?.substringAfter('m')?.substringBefore('.') ?: throw StubError(410, "cursor_expired")
            val before = beforeSeq?.toLongOrNull() ?: throw StubError(422, "invalid_input", ErrorDetails(field = "beforeSeq"))
            all.filter { it.messageSeq.toLong() < before }
        }
        val items = rows.takeLast(minOf(pageSize, 100))
        val oldest = items.firstOrNull()?.messageSeq ?: "0"
        return encode(MessagePage.serializer(), MessagePage(items, rows.size > items.size, "m$revision.$oldest", revision))
    }

    fun search(suffix: List<String>, body: JsonObject): JsonElement {
        if (suffix == listOf("schedules", "preview")) return preview(body)
        val arguments = body.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
        val query = arguments["query"].orEmpty()
        if (query.codePointCount(0, query.length) > 200) throw StubError(422, "invalid_input", ErrorDetails(field = "query"))
        return if (suffix[0] == "conversations") conversationPage(arguments, query) else schedulePage(arguments, query)
    }

    fun artifactContent(id: String): Pair<Artifact, ByteArray> = artifact(id) to artifactBytes.getValue(id)

    private fun artifact(id: String) = runs.values.flatMap { it.artifacts }.firstOrNull { it.id == id } ?: throw StubError(404, "resource_not_found")
    private fun conversation(id: String) = conversations[id] ?: throw StubError(404, "resource_not_found")
    private fun schedule(id: String) = schedules[id] ?: throw StubError(404, "resource_not_found")

    fun markRead(conversationId: String, body: JsonObject): JsonElement {
        val conversation = conversation(conversationId)
        val requested = body["lastReadMessageSeq"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        if (requested == null || requested < 0 || requested > conversation.lastMessageSeq.toLong())
            throw StubError(422, "invalid_input", ErrorDetails(field = "lastReadMessageSeq"))
        // The read marker only moves forward; it is not a revision of the conversation.
        if (requested > conversation.lastReadMessageSeq.toLong()) put(conversation.copy(lastReadMessageSeq = requested.toString()))
        return buildJsonObject { put("conversationId", conversationId); put("lastReadMessageSeq", conversations.getValue(conversationId).lastReadMessageSeq) }
    }

    // ---- writes ----

    /**
     * Applies one write once per mutation id: a repeated id returns the first receipt. A refused
     * write is kept as a rejected receipt, so a lookup by its mutation id finds the outcome.
     */
    fun write(deviceId: String, method: String, suffix: List<String>, body: JsonObject, mutationId: String, ifMatch: String?): OperationReceipt {
        receipts[mutationId]?.let { return if (it.deviceId == deviceId) it else throw StubError(409, "invalid_input") }
        val action = when {
            method == "POST" && suffix == listOf("conversations") -> "createConversation"
            method == "PATCH" && suffix.size == 2 && suffix[0] == "conversations" -> "patchConversation"
            method == "POST" && suffix.size == 3 && suffix[0] == "conversations" && suffix[2] == "turns" -> "createTurn"
            method == "POST" && suffix.size == 3 && suffix[0] == "runs" && suffix[2] == "cancel" -> "cancelRun"
            method == "POST" && suffix == listOf("schedules") -> "createSchedule"
            method == "PATCH" && suffix.size == 2 && suffix[0] == "schedules" -> "patchSchedule"
            method == "DELETE" && suffix.size == 2 && suffix[0] == "schedules" -> "deleteSchedule"
            method == "POST" && suffix.size == 3 && suffix[0] == "schedules" && suffix[2] in setOf("pause", "resume", "trigger", "discard-pending") ->
                suffix[2].replace('-', '_') + "Schedule"
            else -> throw StubError(404, "resource_not_found")
        }
        val now = stubNow()
        val receipt = try {
            val (ref, result) = apply(action, suffix, body, ifMatch)
            OperationReceipt(nextId("op"), mutationId, deviceId, action, ref, "applied", result, null, now, now)
        } catch (error: StubError) {
            receipts[mutationId] = OperationReceipt(nextId("op"), mutationId, deviceId, action, null, "rejected", null,
                MobileError(error.code, error.code.replace('_', ' '), false, mutationId, error.details), now, now)
            throw error
        }
        receipts[mutationId] = receipt
        return receipt
    }

    private fun checkRevision(ifMatch: String?, current: String, required: Boolean) {
        if (ifMatch == null && required) throw StubError(428, "revision_required")
        if (ifMatch != null && ifMatch != current) throw StubError(409, "revision_conflict", ErrorDetails(currentRevision = current))
    }

    private fun text(body: JsonObject, name: String): String? = body[name]?.jsonPrimitive?.contentOrNull

    private fun policy(id: String?) = policies.firstOrNull { it.id == id } ?: throw StubError(422, "invalid_input", ErrorDetails(field = "executionPolicyId"))

    private fun apply(action: String, suffix: List<String>, body: JsonObject, ifMatch: String?): Pair<ResourceRef, OperationResult> = when (action) {
        "createConversation" -> {
            val policy = policy(text(body, "executionPolicyId"))
            val title = text(body, "title")?.trim().orEmpty()
            if (title.isEmpty() || title.codePointCount(0, title.length) > 160) throw StubError(422, "invalid_input", ErrorDetails(field = "title"))
            val runtimeId = text(body, "runtimeId") ?: policy.runtimeId
            if (runtimeId != policy.runtimeId) throw StubError(422, "invalid_input", ErrorDetails(field = "runtimeId"))
            val conversation = newConversation(title, runtimeId, text(body, "projectId") ?: policy.projectId, "runtime_conversation")
            val turn = text(body, "text")?.takeIf { it.isNotBlank() }?.let { startTurn(conversation.id, it) }
            ResourceRef("conversation", conversation.id) to OperationResult(turn?.turnId, turn?.messageId, conversation.id, runId = turn?.runId)
        }
        "patchConversation" -> {
            val conversation = conversation(suffix[1])
            checkRevision(ifMatch, conversation.revision, true)
            val changed = when {
                body.containsKey("title") -> conversation.copy(title = text(body, "title")?.trim()?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 160 }
                    ?: throw StubError(422, "invalid_input", ErrorDetails(field = "title")))
                body.containsKey("projectId") -> {
                    val projectId = text(body, "projectId")
                    if (projectId != null && projects.none { it.id == projectId }) throw StubError(404, "resource_not_found")
                    if (conversation.activeRunIds.isNotEmpty()) throw StubError(409, "run_active")
                    conversation.copy(projectId = projectId)
                }
                body.containsKey("pinned") -> conversation.copy(pinned = body["pinned"]!!.jsonPrimitive.booleanOrNull ?: throw StubError(422, "invalid_input"))
                body.containsKey("archived") -> conversation.copy(archived = body["archived"]!!.jsonPrimitive.booleanOrNull ?: throw StubError(422, "invalid_input"))
                else -> throw StubError(422, "invalid_input")
            }
            put(changed.copy(revision = (conversation.revision.toLong() + 1).toString(), updatedAt = stubNow()))
            ResourceRef("conversation", conversation.id) to OperationResult(conversationId = conversation.id)
        }
        "createTurn" -> {
            val conversation = conversation(suffix[1])
            checkRevision(ifMatch, conversation.revision, true)
            val text = text(body, "text")?.takeIf { it.isNotBlank() && it.length <= limits.maxTextCharacters }
                ?: throw StubError(422, "invalid_input", ErrorDetails(field = "text"))
            val policy = policy(text(body, "executionPolicyId"))
            if (policy.runtimeId != conversation.runtimeId) throw StubError(422, "unverified_policy")
            if (conversation.activeRunIds.isNotEmpty()) throw StubError(409, "run_active")
            val turn = startTurn(conversation.id, text)
            ResourceRef("conversation", conversation.id) to OperationResult(turn.turnId, turn.messageId, conversation.id, runId = turn.runId)
        }
        "cancelRun" -> {
            val run = runs[suffix[1]] ?: throw StubError(404, "resource_not_found")
            if (run.status in TERMINAL) throw StubError(409, "revision_conflict")
            finishRun(run.runId, "cancelled")
            ResourceRef("run", run.runId) to OperationResult(conversationId = run.conversationId, runId = run.runId, disposition = "cancelled")
        }
        "createSchedule" -> {
            val schedule = createSchedule(checkedCandidate(body))
            ResourceRef("schedule", schedule.id) to OperationResult(scheduleId = schedule.id)
        }
        "patchSchedule" -> {
            val schedule = schedule(suffix[1])
            checkRevision(ifMatch, schedule.revision, true)
            val fields = checkedCandidate(body)
            put(schedule.copy(
                name = fields.name, prompt = fields.prompt, runtimeId = fields.runtimeId, projectId = fields.projectId,
                executionPolicyId = fields.executionPolicyId, scheduleExpression = fields.scheduleExpression,
                schedulerTimeZone = fields.schedulerTimeZone, enabled = fields.enabled, concurrencyPolicy = fields.concurrencyPolicy,
                timeoutMs = fields.timeoutMs, revision = (schedule.revision.toLong() + 1).toString(),
            ))
            ResourceRef("schedule", schedule.id) to OperationResult(scheduleId = schedule.id)
        }
        "deleteSchedule" -> {
            val schedule = schedule(suffix[1])
            checkRevision(ifMatch, schedule.revision, false)
            schedule.activeRunIds.forEach { finishRun(it, "cancelled") }
            schedules.remove(schedule.id)
            emit("resource.deleted", ResourceRef("schedule", schedule.id), buildJsonObject { put("kind", "schedule"); put("id", schedule.id) })
            ResourceRef("schedule", schedule.id) to OperationResult(scheduleId = schedule.id, disposition = "deleted")
        }
        else -> {
            val schedule = schedule(suffix[1])
            checkRevision(ifMatch, schedule.revision, false)
            val next = (schedule.revision.toLong() + 1).toString()
            var result = OperationResult(scheduleId = schedule.id, disposition = suffix[2])
            when (suffix[2]) {
                "pause" -> put(schedule.copy(enabled = false, revision = next))
                "resume" -> put(schedule.copy(enabled = true, revision = next))
                "discard-pending" -> {
                    result = result.copy(discardedCount = schedule.pendingCount)
                    put(schedule.copy(pendingCount = 0, revision = next))
                }
                else -> result = result.copy(disposition = trigger(schedule.id, "manual", null))
            }
            ResourceRef("schedule", schedule.id) to result
        }
    }

    private fun newConversation(title: String, runtimeId: String, projectId: String?, sourceKind: String): Conversation {
        val now = stubNow()
        val conversation = Conversation(
            nextId("conv"), sourceKind, title, runtimeId, projectId, false, false, "1", "0", "0", null, "idle", null,
            emptyList(), now, now, if (sourceKind == "quick_chat") emptyList() else listOf("manage"),
            model = runtimes.firstOrNull { it.id == runtimeId }?.model, accessMode = "desktop",
        )
        put(conversation)
        return conversation
    }

    private data class Started(val turnId: String, val messageId: String, val runId: String)

    /** Adds the user's message and a queued run, then lets the timer move the run along. */
    private fun startTurn(conversationId: String, prompt: String): Started {
        val conversation = conversation(conversationId)
        val turnId = nextId("turn")
        val runId = nextId("run")
        val seq = (conversation.lastMessageSeq.toLong() + 1).toString()
        val message = Message(nextId("msg"), null, conversationId, seq, "1", turnId, runId, "user", prompt, null, true, stubNow())
        put(message)
        prompts[runId] = prompt
        put(Run(runId, turnId, conversationId, conversation.runtimeId, "queued", lastRunEventSeq = "1", artifacts = emptyList(), allowedActions = listOf("cancel")))
        put(conversation.copy(
            revision = (conversation.revision.toLong() + 1).toString(), lastMessageSeq = seq, lastMessagePreview = prompt.take(120),
            activity = "active", lastRunStatus = "queued", activeRunIds = conversation.activeRunIds + runId, updatedAt = stubNow(),
        ))
        timer.schedule({ lock.withLock { advanceRun(runId) } }, runDelayMs, TimeUnit.MILLISECONDS)
        return Started(turnId, message.id!!, runId)
    }

    private fun advanceRun(runId: String) {
        val run = runs[runId]?.takeIf { it.status == "queued" } ?: return
        val now = stubNow()
        put(run.copy(
            status = "running", startedAt = now, lastRunEventSeq = (run.lastRunEventSeq.toLong() + 1).toString(),
            activity = listOf(RunActivity(nextId("act"), "progress", "Working on the request", now)),
        ))
        conversations[run.conversationId]?.let { put(it.copy(lastRunStatus = "running")) }
        timer.schedule({ lock.withLock { finishRun(runId, "succeeded") } }, runDelayMs, TimeUnit.MILLISECONDS)
    }

    /** Ends a run; a success answers with an assistant message and an artifact made from the prompt. */
    private fun finishRun(runId: String, status: String) {
        val run = runs[runId]?.takeIf { it.status !in TERMINAL } ?: return
        val conversation = conversations.getValue(run.conversationId)
        val prompt = prompts.getValue(runId)
        val now = stubNow()
        var artifacts = run.artifacts
        var lastSeq = conversation.lastMessageSeq
        var preview = conversation.lastMessagePreview
        if (status == "succeeded") {
            val runtime = runtimes.first { it.id == run.runtimeId }
            val bytes = "# ${conversation.title}\n\nRequest:\n\n> ${prompt.replace("\n", "\n> ")}\n\nAnswered by ${runtime.name} at $now.\n".toByteArray()
            val artifact = Artifact(nextId("art"), runId, "result-$runId.md", "text/markdown", bytes.size.toLong(), sha256Hex(bytes),
                Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString(), listOf("download"))
            artifactBytes[artifact.id] = bytes
            artifacts = artifacts + artifact
            lastSeq = (lastSeq.toLong() + 1).toString()
            preview = "Done: ${prompt.take(100)}"
            put(Message(nextId("msg"), null, conversation.id, lastSeq, "1", run.turnId, runId, "assistant",
                "Here is what I made of \"$prompt\". The details are in ${artifact.name}.", run.runtimeId, true, now))
        }
        put(run.copy(status = status, startedAt = run.startedAt ?: now, completedAt = now, artifacts = artifacts,
            lastRunEventSeq = (run.lastRunEventSeq.toLong() + 1).toString(), allowedActions = emptyList()))
        put(conversation.copy(
            revision = (conversation.revision.toLong() + 1).toString(), lastMessageSeq = lastSeq, lastMessagePreview = preview,
            activity = "idle", lastRunStatus = status, activeRunIds = conversation.activeRunIds - runId, updatedAt = now,
        ))
        val execution = runExecutions.remove(runId)?.let { executions[it] } ?: return
        put(execution.copy(status = status, completedAt = now, summary = preview))
        val schedule = schedules[execution.scheduleId] ?: return
        put(schedule.copy(activeRunIds = schedule.activeRunIds - runId))
        // A queued trigger runs once the active run is done.
        if (schedule.pendingCount > 0) {
            put(schedules.getValue(schedule.id).copy(pendingCount = schedule.pendingCount - 1))
            trigger(schedule.id, "manual", null)
        }
    }

    // ---- schedules ----

    private data class ScheduleFields(
        val name: String, val prompt: String, val runtimeId: String, val projectId: String?, val executionPolicyId: String?,
        val scheduleExpression: String, val schedulerTimeZone: String, val enabled: Boolean, val concurrencyPolicy: String, val timeoutMs: Long,
    )

    private fun scheduleFields(name: String, prompt: String, policyId: String, expression: String, enabled: Boolean) =
        ScheduleFields(name, prompt, policy(policyId).runtimeId, null, policyId, expression, owner.schedulerTimeZone, enabled, "queue", 900_000)

    /** Reads and checks a schedule candidate (the editor's fields, without previewRevision). */
    private fun candidate(body: JsonObject): ScheduleFields {
        fun required(name: String) = text(body, name)?.takeIf { it.isNotBlank() } ?: throw StubError(422, "invalid_input", ErrorDetails(field = name))
        val fields = ScheduleFields(
            required("name"), required("prompt"), required("runtimeId"), text(body, "projectId"), text(body, "executionPolicyId"),
            cronExpression(required("scheduleExpression").trim().split(Regex("\\s+")).joinToString(" ")), text(body, "schedulerTimeZone") ?: owner.schedulerTimeZone,
            body["enabled"]?.jsonPrimitive?.booleanOrNull ?: true, text(body, "concurrencyPolicy") ?: "queue",
            body["timeoutMs"]?.jsonPrimitive?.longOrNull ?: 900_000,
        )
        if (runtimes.none { it.id == fields.runtimeId }) throw StubError(422, "invalid_input", ErrorDetails(field = "runtimeId"))
        if (fields.projectId != null && projects.none { it.id == fields.projectId }) throw StubError(422, "project_binding_conflict")
        if (fields.executionPolicyId != null) policy(fields.executionPolicyId)
        if (fields.concurrencyPolicy !in setOf("queue", "replace", "skip")) throw StubError(422, "invalid_input", ErrorDetails(field = "concurrencyPolicy"))
        if (fields.timeoutMs !in 1..limits.maxTimeoutMs) throw StubError(422, "invalid_input", ErrorDetails(field = "timeoutMs"))
        if (runCatching { ZoneId.of(fields.schedulerTimeZone) }.isFailure) throw StubError(422, "invalid_input", ErrorDetails(field = "schedulerTimeZone"))
        if (runCatching { cronFields(fields.scheduleExpression) }.isFailure) throw StubError(422, "invalid_input", ErrorDetails(field = "scheduleExpression"))
        return fields
    }

    private fun previewKey(body: JsonObject) = JsonObject(body - "previewRevision" - "clientMutationId")

    private fun preview(body: JsonObject): JsonElement {
        val fields = candidate(body)
        val revision = "pv-" + sha256Hex(previewKey(body).toString().toByteArray()).take(16)
        previews[revision] = previewKey(body)
        return encode(SchedulePreview.serializer(), SchedulePreview(
            fields.scheduleExpression, fields.schedulerTimeZone, "Cron \"${fields.scheduleExpression}\" in ${fields.schedulerTimeZone}",
            nextOccurrences(fields.scheduleExpression, fields.schedulerTimeZone, 5), revision,
        ))
    }

    /** A create or edit must carry the previewRevision of a preview of exactly these fields. */
    private fun checkedCandidate(body: JsonObject): ScheduleFields {
        val fields = candidate(body)
        if (previews[text(body, "previewRevision")] != previewKey(body)) throw StubError(422, "preview_expired")
        return fields
    }

    private fun createSchedule(fields: ScheduleFields): Schedule {
        val schedule = Schedule(
            nextId("sch"), fields.name, fields.prompt, fields.runtimeId, fields.projectId, fields.executionPolicyId, fields.scheduleExpression,
            fields.schedulerTimeZone, fields.enabled, "enabled", fields.concurrencyPolicy, fields.timeoutMs, null,
            ScheduleRecentExecution(null), emptyList(), 0, "1", emptyList(),
        )
        put(schedule)
        return schedules.getValue(schedule.id)
    }

    /** Starts a schedule's run in a new conversation, or applies its concurrency policy while one is active. */
    private fun trigger(scheduleId: String, trigger: String, dueAt: String?): String {
        val schedule = schedule(scheduleId)
        val now = stubNow()
        if (schedule.activeRunIds.isNotEmpty()) when (schedule.concurrencyPolicy) {
            "queue" -> { put(schedule.copy(pendingCount = schedule.pendingCount + 1)); return "queued" }
            "skip" -> { put(ScheduleExecution(nextId("exe"), scheduleId, trigger, dueAt, now, "skipped", completedAt = now)); return "skipped" }
            else -> schedule.activeRunIds.forEach { finishRun(it, "cancelled") }
        }
        val conversation = newConversation(schedule.name, schedule.runtimeId, schedule.projectId, "schedule")
        val started = startTurn(conversation.id, schedule.prompt)
        val execution = ScheduleExecution(nextId("exe"), scheduleId, trigger, dueAt, now, "running", started.runId, conversation.id)
        runExecutions[started.runId] = execution.id
        put(schedules.getValue(scheduleId).copy(activeRunIds = schedules.getValue(scheduleId).activeRunIds + started.runId))
        put(execution)
        return "started"
    }

    private fun fireDueSchedules() {
        val now = Instant.now()
        schedules.values.filter { it.enabled && it.nextRunAt != null && !Instant.parse(it.nextRunAt).isAfter(now) }.forEach {
            trigger(it.id, "scheduled", it.nextRunAt)
        }
    }
}

// ---- cron: minute hour day-of-month month day-of-week, each a list of *, n, a-b with an optional /step ----

/** The editor's plain interval ("15m", "2h") as the cron expression it stands for; other text as given. */
private fun cronExpression(text: String): String {
    val interval = Regex("^([0-9]+)([mh])$", RegexOption.IGNORE_CASE).matchEntire(text) ?: return text
    val every = interval.groupValues[1]
    return if (interval.groupValues[2].equals("m", true)) "*/$every * * * *" else "0 */$every * * *"
}

/**
 * Each part must be digits, a range or *, each with an optional step. Common cron implementations
 * also accept month and weekday names such as JAN or MON, but here those names fail toInt. The
 * schedule expression is then refused as invalid input.
 */
private fun cronField(text: String, range: IntRange): Set<Int> = text.split(',').flatMapTo(mutableSetOf()) { part ->
    val step = part.substringAfter('/', "1").toInt()
    val span = part.substringBefore('/')
    val bounds = when {
        span == "*" -> range
        '-' in span -> span.substringBefore('-').toInt()..span.substringAfter('-').toInt()
        else -> span.toInt().let { it..(if ('/' in part) range.last else it) }
    }
    require(step > 0 && bounds.first in range && bounds.last in range && !bounds.isEmpty())
    bounds step step
}

private fun cronFields(expression: String): List<Set<Int>> {
    val parts = expression.split(' ')
    require(parts.size == 5)
    return listOf(cronField(parts[0], 0..59), cronField(parts[1], 0..23), cronField(parts[2], 1..31), cronField(parts[3], 1..12),
        cronField(parts[4], 0..7).map { it % 7 }.toSet())
}

/** The next [count] times the expression matches after now, in the zone, as UTC instants. */
internal fun nextOccurrences(expression: String, zone: String, count: Int): List<String> {
    val (minutes, hours, days, months, weekdays) = cronFields(expression)
    val parts = expression.split(' ')
    val zoneId = ZoneId.of(zone)
    var time = LocalDateTime.now(zoneId).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
    val limit = time.plusYears(5)
    val found = mutableListOf<String>()
    while (found.size < count && time.isBefore(limit)) {
        val dayOfMonth = time.dayOfMonth in days
        val dayOfWeek = time.dayOfWeek.value % 7 in weekdays
        // As in cron, two restricted day fields match when either does.
        val day = if (parts[2] != "*" && parts[4] != "*") dayOfMonth || dayOfWeek else dayOfMonth && dayOfWeek
        when {
            time.monthValue !in months || !day -> time = time.toLocalDate().plusDays(1).atStartOfDay()
            time.hour !in hours -> time = time.truncatedTo(ChronoUnit.HOURS).plusHours(1)
            time.minute !in minutes -> time = time.plusMinutes(1)
            else -> {
                found += time.atZone(zoneId).toInstant().toString()
                time = time.plusMinutes(1)
            }
        }
    }
    return found
}
