/*
 * Maps the stored appearance setting to a dark-or-light decision and renders a radio-button picker
 * for it. Both functions use the keys "system", "light" and "dark": the selector reports one of
 * them through choose, and appearanceIsDark reads it back.
 */
package one.agents.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Any value other than "light" or "dark" falls back to systemDark, so "system" and unrecognised
 * strings both follow the device setting.
 */
fun appearanceIsDark(appearance: String, systemDark: Boolean): Boolean = when (appearance) {
    "light" -> false
    "dark" -> true
    else -> systemDark
}

@Composable
fun AppearanceSelector(value: String, choose: (String) -> Unit) {
    androidx.compose.material3.Text(
        androidx.compose.ui.res.stringResource(R.string.appearance),
        style = androidx.compose.material3.MaterialTheme.typography.titleMedium
    )
    listOf(
        "system" to R.string.appearance_system,
        "light" to R.string.appearance_light,
        "dark" to R.string.appearance_dark
    ).forEach { (key, label) ->
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { choose(key) },
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The row and the button both call choose, so tapping the label also selects it. A
            // value that matches no key leaves every button unselected.
            RadioButton(selected = value == key, onClick = { choose(key) })
            androidx.compose.material3.Text(
                androidx.compose.ui.res.stringResource(label),
                modifier = Modifier.padding(top = 12.dp)
            )
        }
    }
}
