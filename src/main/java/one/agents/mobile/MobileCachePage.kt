/*
 * Carries a fetched JSON page with its revision, applied sequence and cursor.
 */
package one.agents.mobile

import kotlinx.serialization.json.JsonElement

internal data class MobileCachePage(
    val payload: JsonElement,
    val revision: String,
    val appliedSequence: String,
    val nextCursor: String?,
)
