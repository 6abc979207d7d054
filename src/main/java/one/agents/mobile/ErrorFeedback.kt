/*
 * Shows a failure to the user and turns the service's codes into text. ErrorFeedback draws the
 * message in the error colour with the request id under it, so a failure can be traced on the
 * service. Error codes, states and trigger dispositions are looked up as the string resources
 * error_<code>, state_<value> and trigger_<value>; an unknown error code reads as error_generic and
 * an unknown state as state_unknown.
 */
package one.agents.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

@Composable
fun ErrorFeedback(text: String, requestId: String?) {
    Column(Modifier.testTag("error-feedback")) {
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        requestId?.let {
            Text("${stringResource(R.string.error_request_id)}: $it", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun translatedError(code: String): String = codeText("error_", code) ?: stringResource(R.string.error_generic)

@Composable
@JvmName("translatedErrorOf")
fun String.translatedError(): String = translatedError(this)

@Composable
fun translatedState(value: String): String = codeText("state_", value) ?: stringResource(R.string.state_unknown)

@Composable
@JvmName("translatedStateOf")
fun String.translatedState(): String = translatedState(this)

@Composable
fun String.translatedDisposition(): String = codeText("trigger_", this) ?: translatedState(this)

/** The text of the string resource named prefix + code, or null when there is none. */
@Composable
private fun codeText(prefix: String, code: String): String? {
    val context = LocalContext.current
    val id = context.resources.getIdentifier(prefix + code, "string", context.packageName)
    return if (id == 0) null else stringResource(id)
}
