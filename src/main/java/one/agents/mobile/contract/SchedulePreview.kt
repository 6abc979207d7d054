/*
 * Serializable preview of a schedule expression, holding its normalized form, time zone,
 * description and upcoming occurrences as plain strings, tagged with a preview revision.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

@Serializable
public data class SchedulePreview(
    public val normalizedExpression: String,
    public val schedulerTimeZone: String,
    public val description: String,
    public val nextOccurrences: List<String>,
    public val previewRevision: String
)
