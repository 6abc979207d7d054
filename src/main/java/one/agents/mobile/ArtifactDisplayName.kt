/*
 * Reduces a name to its last path segment, replaces control characters, and caps it at 120
 * characters, falling back to "result".
 */
package one.agents.mobile

/** Filename shown/saved to the user must be one safe path component. */
fun artifactDisplayName(name: String): String {
    val base =
        name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[\\p{Cntrl}]"), "_")
            .take(120).trim()
    return base.takeIf { it.isNotEmpty() && it !in setOf(".", "..") } ?: "result"
}
