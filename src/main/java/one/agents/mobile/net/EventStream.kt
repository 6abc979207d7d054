/*
 * Reads lines through `boundedLine`, collects SSE fields into a frame, and passes each frame to
 * `consume` when a blank line ends it. A frame still open at end of stream is dropped. The `id`
 * carries over between frames, while `type` and `data` reset. Both lines and whole frames are
 * capped, and exceeding either throws `payload_too_large`.
 */
package one.agents.mobile.net

import java.io.BufferedReader

private const val EVENT_BYTE_LIMIT = 1_048_576
private const val LINE_CHAR_LIMIT = 1_048_576

/** Parses Server-Sent Event frames: `id`, `event`, and possibly multi-line `data` terminated by a blank line. */
internal fun readSse(reader: BufferedReader, consume: (StreamEvent) -> Unit) {
    var id = ""
    var type: String? = null
    val data = StringBuilder()
    var eventBytes = 0
    while (true) {
        val line = boundedLine(reader) ?: break
        // The +1 counts the line terminator that `boundedLine` stripped.
        eventBytes += line.toByteArray(Charsets.UTF_8).size + 1
        if (eventBytes > EVENT_BYTE_LIMIT) throw MobileApiException("payload_too_large", 0)
        if (line.isEmpty()) {
            if (data.isNotEmpty()) {
                // Each data line added a trailing newline, so removing one joins lines with "\n":
                // "data: a" then "data: b" gives "a\nb".
                consume(StreamEvent(id, type, data.toString().removeSuffix("\n")))
            }
            // `id` is deliberately not reset, so later frames reuse the last id.
            type = null
            data.clear()
            eventBytes = 0
        } else if (!line.startsWith(':')) {
            val colon = line.indexOf(':')
            val field = if (colon < 0) line else line.substring(0, colon)
            // Only one leading space is dropped, so "data:  x" yields " x".
            val value = if (colon < 0) "" else line.substring(colon + 1).removePrefix(" ")
            when (field) {
                "id" -> if ('\u0000' !in value) id = value
                "event" -> type = value
                "data" -> data.append(value).append('\n')
            }
        }
    }
}

private fun boundedLine(reader: BufferedReader): String? {
    val line = StringBuilder()
    while (true) {
        val next = reader.read()
        if (next < 0) {
            // Returns the partial last line, or null if nothing was read, which ends `readSse`.
            return line.takeIf { it.isNotEmpty() }?.toString()
        }
        if (next == '\n'.code) {
            return line.toString().removeSuffix("\r")
        }
        // A bare CR ends a line. Peeking one char with mark/reset makes CRLF count as one
        // terminator.
        if (next == '\r'.code) {
            reader.mark(1)
            if (reader.read() != '\n'.code) reader.reset()
            return line.toString()
        }
        // The cap counts characters read, not encoded bytes.
        if (line.length >= LINE_CHAR_LIMIT) throw MobileApiException("payload_too_large", 0)
        line.append(next.toChar())
    }
}
