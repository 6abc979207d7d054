/*
 * Renders the schedule timing controls: an interval field or a frequency readout, a one-line
 * timeout and concurrency summary, and a toggle that reveals the raw expression, timeout and
 * concurrency editors. The caller owns all values and gets changes only through the callbacks. The
 * composable keeps just two pieces of local state: whether the advanced section is open, and
 * whether the expression is edited as an interval.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import java.text.NumberFormat
import java.util.Locale

@Composable
internal fun ScheduleTimingOptions(
    expression: String,
    changeExpression: (String) -> Unit,
    timeout: String,
    changeTimeout: (String) -> Unit,
    concurrency: String,
    changeConcurrency: (String) -> Unit,
    language: String,
) {
    var expanded by remember { mutableStateOf(false) }
    // Blank input or a plain interval such as "15m" or "2h" is edited as an interval
    var intervalInput by remember {
        // remember has no key, so a new expression from the caller does not recompute this. Only
        // the advanced field or the use-interval button changes it.
        mutableStateOf(expression.isBlank() || expression.trim().matches(Regex("^[0-9]+[mh]$", RegexOption.IGNORE_CASE)))
    }
    // Any value other than the three known modes, including blank, shows the unknown-state label.
    val concurrencyName = stringResource(
        when (concurrency) {
            "skip" -> R.string.skip
            "queue" -> R.string.queue
            "replace" -> R.string.replace
            else -> R.string.state_unknown
        },
    )
    // Digit-only timeouts are grouped for the language, so "3600" with "en" shows "3,600".
    // Unparsable text such as "1.5" or blank is shown as typed.
    val formattedTimeout = timeout.toBigIntegerOrNull()?.let {
        NumberFormat.getIntegerInstance(Locale.forLanguageTag(language)).format(it)
    } ?: timeout
    if (intervalInput) {
        OutlinedTextField(
            value = expression,
            onValueChange = changeExpression,
            label = { Text(stringResource(R.string.interval)) },
            supportingText = { Text(stringResource(R.string.interval_supporting)) },
        )
    } else {
        // The simple field is hidden here, so the raw expression is shown as text beside the
        // readout.
        ScheduleFrequency(expression, language, compact = true)
        Text(
            stringResource(R.string.frequency_owner_expression, expression),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        stringResource(
            R.string.schedule_advanced_summary,
            formattedTimeout,
            concurrencyName,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // Gives screen readers an expanded or collapsed state for the toggle.
    val expansionState = stringResource(if (expanded) R.string.options_expanded else R.string.options_collapsed)
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier
            .heightIn(min = 48.dp)
            .semantics { stateDescription = expansionState },
    ) {
        Text(stringResource(if (expanded) R.string.hide_advanced_options else R.string.advanced_options))
    }
    if (expanded) {
        OutlinedTextField(
            value = expression,
            onValueChange = {
                changeExpression(it)
                intervalInput = it.isBlank() || it.trim().matches(Regex("^[0-9]+[mh]$", RegexOption.IGNORE_CASE))
            },
            label = { Text(stringResource(R.string.expression)) },
        )
        if (!intervalInput) {
            // This only flips the mode and leaves the expression unchanged.
            TextButton(onClick = { intervalInput = true }) { Text(stringResource(R.string.use_interval)) }
        }
        OutlinedTextField(
            value = timeout,
            onValueChange = changeTimeout,
            label = { Text(stringResource(R.string.timeout_seconds)) },
        )
        Text(stringResource(R.string.concurrency))
        listOf("skip" to R.string.skip, "queue" to R.string.queue, "replace" to R.string.replace).forEach { (value, resource) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { changeConcurrency(value) }
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The row and the radio pass the same value, so tapping anywhere on the 48dp row
                // selects it.
                RadioButton(concurrency == value, { changeConcurrency(value) })
                Text(stringResource(resource), Modifier.padding(top = 12.dp))
            }
        }
    }
}
