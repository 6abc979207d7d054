/*
 * Merges a conversation's messages, queued user messages and runs into one ordered list of keyed
 * rows for display. Message rows keep their given order. Pending rows are then inserted by
 * sequence, and run rows last, so each insert searches the list as built so far.
 */
package one.agents.mobile

import java.time.Instant
import one.agents.mobile.contract.Message
import one.agents.mobile.contract.Run

internal fun conversationTimeline(
    messages: List<Message>,
    runs: List<Run>,
    pending: List<PendingUserMessage> = emptyList(),
) = buildList {
    messages.mapTo(this) { ConversationTimelineRow("${it.conversationId}:${it.messageSeq}", message = it) }

    // Pending messages go before the first message with a higher sequence, otherwise at the end.
    pending.distinctBy { it.id }.forEach { queued ->
        val afterSeq = queued.afterMessageSeq.toBigIntegerOrNull()
        val index = afterSeq?.let { after ->
            indexOfFirst { row ->
                row.message?.messageSeq?.toBigIntegerOrNull()?.let { it > after } == true
            }
        } ?: -1
        add(if (index < 0) size else index, ConversationTimelineRow("pending:${queued.id}", pending = queued))
    }

    // Runs go before their own assistant message, else before the first unassigned assistant
    // message created at or after the run start, otherwise at the end.
    for (run in runs.distinctBy { it.runId }) {
        // With no start time, the earliest parseable activity time stands in. If neither exists,
        // only an exact match places the run.
        val startedAt = run.startedAt.timestamp()
            ?: run.activity.orEmpty().mapNotNull { it.createdAt.timestamp() }.minOrNull()
        val exact = indexOfFirst {
            val message = it.message
            message?.kind == "assistant"
                && message.conversationId == run.conversationId &&
                (message.runId == run.runId || run.turnId != null && message.turnId == run.turnId)
        }
        val index = when {
            exact >= 0 -> exact
            startedAt == null -> size
            else -> indexOfFirst {
                val message = it.message
                message?.kind == "assistant"
                    && message.conversationId == run.conversationId && message.runId == null &&
                    message.createdAt.timestamp()?.let { value -> value >= startedAt } == true
            }.takeIf { it >= 0 } ?: size
        }
        add(index, ConversationTimelineRow("run:${run.runId}", run = run))
    }
}

/**
 * Null or unparseable strings give null, which never matches a time.
 */
private fun String?.timestamp(): Instant? = this?.let { runCatching { Instant.parse(it) }.getOrNull() }
