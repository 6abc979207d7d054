/*
 * Turns a schedule expression into localized, readable frequency text and shows it in a Compose
 * Text. scheduleFrequency first tries a shorthand interval such as "15m" or "2h", then a
 * five-field cron expression whose fields cronValues expands into sets of values. Any parse
 * failure falls back to scheduleFrequencyRaw. The expanded sets are compared against full ranges
 * to choose every-minute, daily, weekdays, weekly or a per-field listing.
 */
package one.agents.mobile

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import java.math.BigInteger
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/** Parses a schedule cron expression into frequency text; malformed expressions stay raw. */
fun scheduleFrequency(context: Context, expression: String, language: String): String {
    val locale = Locale.forLanguageTag(language)
    val number = NumberFormat.getIntegerInstance(locale)
    val input = expression.trim()
    // The amount is raised to at least one, so "0m" reads as one minute.
    Regex("""^([0-9]+)([mh])$""", RegexOption.IGNORE_CASE).matchEntire(input)?.let { match ->
        val amount = BigInteger(match.groupValues[1]).max(BigInteger.ONE)
        // Intervals above 2^53 - 1 are shown as the raw expression.
        if (amount > BigInteger("9007199254740991")) return scheduleFrequencyRaw(context, expression)
        val hours = match.groupValues[2].equals("h", ignoreCase = true)
        val formatted = number.format(amount)
        return context.getString(
            if (hours) {
                if (amount == BigInteger.ONE) R.string.frequency_hour_one else R.string.frequency_hours
            } else if (amount == BigInteger.ONE) {
                R.string.frequency_minute_one
            } else {
                R.string.frequency_minutes
            },
            formatted,
        )
    }
    val parts = input.split(Regex("""\s+"""))
    if (parts.size != 5) return scheduleFrequencyRaw(context, expression)
    // Fields are parsed with the bounds at the same index; a null from cronValues returns from the
    // whole function through the lambda. Weekday 7 is then folded into 0, so both mean Sunday.
    val fields = parts.mapIndexed { index, part ->
        cronValues(part, cronBounds[index]) ?: return scheduleFrequencyRaw(context, expression)
    }.mapIndexed { index, values ->
        if (index == 4) values.map { if (it == 7) 0 else it }.toSet() else values
    }
    // The full weekday set is 0..6 because 7 has already been folded, so a weekday field of "*"
    // equals it.
    val full = cronBounds.mapIndexed { index, bounds ->
        (if (index == 4) 0..6 else bounds).toSet()
    }
    if (fields == full) return context.getString(R.string.frequency_every_minute)
    // This needs exactly one minute and one hour, with any day of month and any month. For
    // example, "30 9 * * 1-5" gives weekdays at 09:30.
    val singleTime = fields[0].size == 1 && fields[1].size == 1 && fields[2] == full[2] && fields[3] == full[3]
    if (singleTime) {
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(
            LocalTime.of(fields[1].single(), fields[0].single()),
        )
        // Other weekday sets have no branch here and fall through to the per-field listing.
        when {
            fields[4] == full[4] -> return context.getString(R.string.frequency_daily, time)
            fields[4] == (1..5).toSet() -> return context.getString(R.string.frequency_weekdays, time)
            fields[4].size == 1 -> return context.getString(
                R.string.frequency_weekly,
                fields[4].single().toDayName(locale),
                time,
            )
        }
    }
    val labels = listOf(
        R.string.frequency_minute_field,
        R.string.frequency_hour_field,
        R.string.frequency_day_field,
        R.string.frequency_month_field,
        R.string.frequency_weekday_field,
    )
    return context.getString(
        R.string.frequency_all_conditions,
        fields.mapIndexed { index, values ->
            val display = if (values == full[index]) {
                context.getString(R.string.frequency_any)
            } else {
                values.sorted().joinToString(", ") {
                    when (index) {
                        3 -> Month.of(it).getDisplayName(TextStyle.SHORT, locale)
                        4 -> it.toDayName(locale)
                        else -> number.format(it)
                    }
                }
            }
            context.getString(labels[index], display)
        }.joinToString("; "),
    )
}

/**
 * The untrimmed original expression is wrapped in a string resource.
 */
private fun scheduleFrequencyRaw(context: Context, expression: String): String =
    context.getString(R.string.frequency_owner_expression, expression)

@Composable
fun ScheduleFrequency(expression: String, language: String, compact: Boolean = true) {
    val context = LocalContext.current
    // In compact mode the text is capped at two lines with an ellipsis.
    Text(
        scheduleFrequency(context, expression, language),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = if (compact) 2 else Int.MAX_VALUE,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The order is minute, hour, day of month, month and weekday, and the weekday field accepts both 0
 * and 7.
 */
private val cronBounds = listOf(0..59, 0..23, 1..31, 1..12, 0..7)

private fun cronValues(part: String, bounds: IntRange): Set<Int>? {
    // Using a set removes duplicates from overlapping items such as "1,1-3".
    val values = linkedSetOf<Int>()
    for (item in part.split(',')) {
        // A "/step" suffix is accepted only after "*" or a range, so "5/2" fails every branch and
        // returns null.
        val stepped = Regex("""^(\*|[0-9]+-[0-9]+)/([0-9]+)$""").matchEntire(item)
        val range = stepped?.groupValues?.get(1) ?: item
        val step = stepped?.groupValues?.get(2)?.toBigIntegerOrNull() ?: BigInteger.ONE
        // A step of zero is rejected here before it can reach the modulo below.
        if (step < BigInteger.ONE) return null
        val segment = when {
            range == "*" -> bounds.first..bounds.last
            Regex("""^([0-9]+)-([0-9]+)$""").matchEntire(range)?.let {
                val start = it.groupValues[1].toIntOrNull() ?: return null
                val end = it.groupValues[2].toIntOrNull() ?: return null
                // If either end is out of bounds or the ends are reversed, this is false; no later
                // branch matches "a-b", so the item returns null.
                start in bounds && end in bounds && start <= end
            } == true -> {
                val match = Regex("""^([0-9]+)-([0-9]+)$""").matchEntire(range)
                match!!.groupValues[1].toInt()..match.groupValues[2].toInt()
            }
            Regex("""^[0-9]+$""").matches(range) -> {
                val value = range.toIntOrNull() ?: return null
                if (value !in bounds) return null
                value..value
            }
            else -> return null
        }
        // A value is kept when its offset from the segment start is a multiple of the step. For
        // example, "10-20/5" yields 10, 15 and 20.
        for (value in segment) {
            if ((BigInteger.valueOf((value - segment.first).toLong()) % step) == BigInteger.ZERO) {
                values += value
            }
        }
    }
    return values
}

/**
 * DayOfWeek.of takes 1 for Monday through 7 for Sunday, so cron's 0 is mapped to 7.
 */
private fun Int.toDayName(locale: Locale): String = DayOfWeek.of(if (this == 0) 7 else this)
    .getDisplayName(TextStyle.FULL, locale)
