/*
 * Lets a user save or open an artifact that the view model prepares as a local file. The buttons
 * call prepare, which asks the model for a PreparedArtifact, stores it in pending and launches
 * either a viewer intent or a document picker. The viewer result, the picker result and disposal
 * all lead to release. release revokes the read grant, has the model discard the file, and clears
 * pending only if pending still holds that same file. While a file is pending or being copied, the
 * buttons stay disabled.
 */
package one.agents.mobile

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.io.IOException
import one.agents.mobile.contract.Artifact

/**
 * Builds a VIEW intent for the file, served through the app's FileProvider authority ending in
 * ".artifacts". The URI is also placed in clipData, so the read grant travels with it. The
 * uriForFile parameter lets callers replace the URI lookup.
 */
internal fun artifactOpenIntent(
    context: Context,
    file: PreparedArtifact,
    uriForFile: () -> Uri =
        { FileProvider.getUriForFile(context, "${context.packageName}.artifacts", file.file) },
): Intent {
    // If the file is no longer current, check throws IllegalStateException, and prepare's generic
    // catch reports that as "request_failed".
    check(file.current())
    val uri = uriForFile()
    return Intent(Intent.ACTION_VIEW).setDataAndType(uri, file.metadata.mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri("Artifact", uri) }
}

@Composable
internal fun ArtifactActions(
    artifact: Artifact,
    capabilities: List<String>,
    busy: Boolean,
    save: () -> Unit,
    open: () -> Unit,
) {
    // Both the capability and the allowed action must be present; otherwise nothing is drawn, not
    // even disabled buttons.
    if (!("artifact:read" in capabilities &&
            artifact.allowedActions.contains("download"))) {
        return
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = save,
            modifier = Modifier.testTag("artifact-save-${artifact.id}"),
            enabled = !busy,
        ) { Text(stringResource(R.string.artifact_save)) }
        TextButton(
            onClick = open,
            modifier = Modifier.testTag("artifact-open-${artifact.id}"),
            enabled = !busy,
        ) { Text(stringResource(R.string.artifact_open)) }
    }
}

@Composable
internal fun ArtifactDelivery(model: MobileViewModel, state: MobileState, artifact: Artifact) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf<PreparedArtifact?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val publishing = remember { mutableStateOf(false) }
    // The viewer's result is ignored: whenever the viewer returns, whatever file is pending is
    // released.
    val viewer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        release(model, context, pending, pending.value)
    }
    val document = rememberLauncherForActivityResult(CreateArtifactDocument()) { destination ->
        val file = pending.value
        // With no pending file, the file was already released while the picker was open, so any
        // document the picker created is deleted rather than left empty.
        if (file == null) {
            destination?.let { runCatching { DocumentsContract.deleteDocument(context.contentResolver, it) } }
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            publishing.value = true
            var committed = false
            try {
                // The copy runs only when the user picked a destination and the file is still
                // current. Mode "wt" truncates any existing content.
                if (destination != null && file.current()) {
                    withContext(Dispatchers.IO) {
                        val output = context.contentResolver.openOutputStream(destination, "wt")
                            ?: throw IOException("Document unavailable")
                        output.use { stream -> FileInputStream(file.file).use { it.copyTo(stream) } }
                    }
                    // The file is checked again because its binding may change while the copy runs
                    // off the main thread. A failure here goes to catch, and finally then deletes
                    // the written document.
                    if (!file.current()) throw IOException("Artifact binding changed")
                    committed = true
                }
            } catch (_: Exception) {
                error.value = "request_failed"
            } finally {
                // Drop the created document unless the copy was fully committed.
                if (destination != null && !committed) runCatching {
                    DocumentsContract.deleteDocument(context.contentResolver, destination)
                }
                // Uses the captured file rather than pending.value, so a newer pending file is not
                // released by this older result.
                release(model, context, pending, file)
                publishing.value = false
            }
        }
    }
    // Keyed on model and artifact id, so switching to another artifact or leaving composition
    // releases the pending file.
    DisposableEffect(model, artifact.id) { onDispose { release(model, context, pending, pending.value) } }
    val capabilities = state.owner?.capabilities.orEmpty()
    // A non-null pending keeps the buttons disabled until a launcher result arrives, so a second
    // prepare cannot start meanwhile.
    val busy = state.busy || publishing.value || pending.value != null
    ArtifactActions(artifact, capabilities, busy,
        { prepare(model, artifact, error, viewer, context, document, pending, open = false) },
        { prepare(model, artifact, error, viewer, context, document, pending, open = true) })
    error.value?.let { Text(translatedError(it)) }
}

private fun release(
    model: MobileViewModel,
    context: Context,
    pending: MutableState<PreparedArtifact?>,
    file: PreparedArtifact?,
) {
    if (file != null) {
        runCatching {
            context.revokeUriPermission(
                FileProvider.getUriForFile(context, "${context.packageName}.artifacts", file.file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        model.discardArtifact(file)
    }
    // Compares identity, not equality. A stale file releases its own resources but does not clear
    // a different file that became pending after it.
    if (pending.value === file) pending.value = null
}

private fun prepare(
    model: MobileViewModel,
    artifact: Artifact,
    error: MutableState<String?>,
    viewer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    document: ManagedActivityResultLauncher<PreparedArtifact, Uri?>,
    pending: MutableState<PreparedArtifact?>,
    open: Boolean,
) {
    error.value = null
    // If the prepared result is already stale when it arrives, it is released at once and nothing
    // is launched.
    model.prepareArtifact(artifact) { result ->
        if (!result.current()) {
            release(model, context, pending, result)
            return@prepareArtifact
        }
        pending.value = result
        try {
            if (open) viewer.launch(artifactOpenIntent(context, result))
            else document.launch(result)
        } catch (_: ActivityNotFoundException) {
            error.value = "artifact_viewer_missing"
            release(model, context, pending, result)
        } catch (_: Exception) {
            error.value = "request_failed"
            release(model, context, pending, result)
        }
    }
}
