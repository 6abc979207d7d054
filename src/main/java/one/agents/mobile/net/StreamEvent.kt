package one.agents.mobile.net

/** One decoded Server-Sent Event: id, optional type and data. */
data class StreamEvent(val id: String, val type: String?, val data: String)
