/*
 * Chooses a conversation's model label from the reported and configured ids, treating blank ids as
 * missing.
 */
package one.agents.mobile

/** Label for the model a conversation used: the reported model, or the configured catalogue id
 *  when the reported one is missing or equals the catalogue id without its provider prefix. */
fun conversationModelLabel(actual: String?, configured: String?): String? {
    val model = actual?.trim()?.takeIf(String::isNotEmpty)
    val catalogue = configured?.trim()?.takeIf(String::isNotEmpty)
    return when {
        // For example, actual "m1" with configured "vendor/m1" gives "vendor/m1", while actual
        // "vendor/m2" is kept as reported.
        model == null -> catalogue
        '/' !in model && catalogue?.substringAfter("/") == model -> catalogue
        else -> model
    }
}
