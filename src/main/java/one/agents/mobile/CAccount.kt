/*
 * Builds the account screen as one scrolling column plus a single bottom sheet, and the sheet's
 * content is chosen by a string key kept in local state. Rows and buttons set that key. The sheet
 * reads the key to pick its title and body, and it hides when the key is cleared by closing,
 * dismissing or most actions. Form fields keep draft text in remembered state, and those drafts
 * reach MobileViewModel only through calls such as pair or renameComputer. Displayed values are
 * read from MobileState and are never changed here directly; CAccountRow supplies the shared
 * tappable row used both on the page and inside the sheet.
 */
package one.agents.mobile

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// 账号页：连接设备信息、配对表单、设备与偏好设置行，以及底部弹出的详情面板。
@Composable
fun CAccount(model: MobileViewModel, state: MobileState) {
    // Null means no sheet is shown. The keys are "computer-name", "owners", "permission",
    // "privacy", "appearance", "language" and "operations". Any key not matched in the sheet's
    // when blocks, "owners" included, falls into the owner-list branch.
    var panel by remember { mutableStateOf<String?>(null) }
    // Seeded once from preferences; remember has no keys, so later preference changes do not
    // overwrite a draft being typed.
    var endpoint by remember { mutableStateOf(model.preferences.endpoint) }
    // Keyed on ownerId and computerLabel, so switching owner or receiving a new label discards the
    // draft and reseeds it. For example, a blank computerLabel with owner label "Studio" gives the
    // draft "Studio".
    var computerName by remember(state.owner?.ownerId, state.computerLabel) {
        mutableStateOf(state.computerLabel.ifBlank { state.owner?.label.orEmpty() })
    }
    var invitation by remember { mutableStateOf("") }
    // The remember key is the same expression as the initial value. Whenever the effective label
    // changes (state label, or Build.MODEL when that is blank), the draft resets to it, and user
    // edits survive only while that value stays the same.
    var deviceLabel by remember(state.deviceLabel.ifBlank { Build.MODEL }) { mutableStateOf(state.deviceLabel.ifBlank { Build.MODEL }) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.c_connection_device),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(Modifier, 2.dp, MaterialTheme.colorScheme.onSurface)
        // Opens the rename sheet; the row is not clickable while there is no owner.
        Row(
            Modifier.clickable(enabled = state.owner != null) { panel = "computer-name" },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Icon(
                    Icons.Outlined.Computer,
                    null,
                    Modifier.padding(8.dp).size(20.dp),
                )
            }
            Column(Modifier.weight(1f)) {
                // Falls back from the state label to the owner label, then to the owner_required
                // text when there is no owner at all.
                Text(state.computerLabel.ifBlank { state.owner?.label ?: stringResource(R.string.owner_required) }, style = MaterialTheme.typography.titleMedium)
                // A null platform shows the unknown-system text, and any non-null value other than
                // "windows" or "mac" is shown as Linux.
                Text(
                    when (state.owner?.platform) {
                        "windows" -> "Windows"
                        "mac" -> "macOS"
                        null -> stringResource(R.string.ui_system_unknown)
                        else -> "Linux"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shows online only when all three hold: owner online is true, error is not
            // "owner_offline", and syncError is null. An online owner with a pending syncError
            // therefore reads as offline.
            Text(
                "• ${stringResource(if (state.owner?.online == true && state.error != "owner_offline" && state.syncError == null) R.string.online else R.string.offline)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        HorizontalDivider()
        // The summary strip splits into three equal-weight columns; the connection column always
        // shows the remote label.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.c_saved_at), style = MaterialTheme.typography.labelSmall)
                Text(state.computerLabel.ifBlank { state.owner?.label ?: "—" }, style = MaterialTheme.typography.labelLarge)
            }
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.c_current_device), style = MaterialTheme.typography.labelSmall)
                // Shows the editable draft, so text typed in the pairing form appears here before
                // pairing completes.
                Text(deviceLabel, style = MaterialTheme.typography.labelLarge)
            }
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.c_connection), style = MaterialTheme.typography.labelSmall)
                Text(stringResource(R.string.c_remote), style = MaterialTheme.typography.labelLarge)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled while state.busy is set; switching opens the owner sheet,
            // and refreshing calls the view model directly.
            OutlinedButton(
                { panel = "owners" },
                Modifier.weight(1f),
                enabled = !state.busy,
                shape = RoundedCornerShape(3.dp),
            ) {
                Text(stringResource(R.string.ui_switch_owner))
            }
            OutlinedButton(
                { model.refreshConnection() },
                Modifier.weight(1f),
                enabled = !state.busy,
                shape = RoundedCornerShape(3.dp),
            ) {
                Text(stringResource(R.string.ui_owner_refresh))
            }
        }
        // The pairing form appears only while unpaired, and its three fields edit the local
        // drafts.
        if (!state.paired) {
            CField(endpoint, { endpoint = it }, stringResource(R.string.endpoint))
            CField(invitation, { invitation = it }, stringResource(R.string.invitation), minLines = 2)
            CField(deviceLabel, { deviceLabel = it }, stringResource(R.string.device_label))
            // Enabled only when all three drafts are non-blank (whitespace-only counts as blank)
            // and nothing is busy; the drafts are passed as they are.
            Button(
                { model.pair(endpoint, invitation, deviceLabel) },
                Modifier.fillMaxWidth(),
                enabled = endpoint.isNotBlank() && invitation.isNotBlank() && deviceLabel.isNotBlank() && !state.busy,
                shape = RoundedCornerShape(3.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = COrange,
                    contentColor = Color(0xFF242724),
                ),
            ) {
                Text(stringResource(R.string.pair))
            }
            // While a claim is pending, shows its verification phrase formatted into the string
            // resource, along with a cancel action.
            state.claim?.let {
                Text(stringResource(R.string.pair_wait))
                Text(stringResource(R.string.verification_phrase, it.verificationPhrase))
                TextButton({ model.cancelPairing() }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
        HorizontalDivider()
        Text(stringResource(R.string.c_device_auth), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The value reads as paired or as the pair prompt, depending on state.paired.
        CAccountRow(Icons.Outlined.VerifiedUser, stringResource(R.string.c_device_permission), stringResource(if (state.paired) R.string.c_paired else R.string.pair)) { panel = "permission" }
        // Uses the same label fallback as the summary strip, ending in a dash when no owner
        // exists.
        CAccountRow(Icons.Outlined.Devices, stringResource(R.string.c_paired_device), state.computerLabel.ifBlank { state.owner?.label ?: "—" }) { panel = "owners" }
        // The value text is a fixed resource and does not depend on state.
        CAccountRow(Icons.Outlined.Inventory2, stringResource(R.string.c_privacy), stringResource(R.string.c_no_tasks)) { panel = "privacy" }
        Text(stringResource(R.string.c_preferences), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Any appearance other than "light" or "dark", including null or unknown values, is
        // labelled as system.
        CAccountRow(
            Icons.Outlined.LightMode,
            stringResource(R.string.appearance),
            stringResource(
                when (state.appearance) {
                    "light" -> R.string.appearance_light
                    "dark" -> R.string.appearance_dark
                    else -> R.string.appearance_system
                },
            ),
        ) { panel = "appearance" }
        // Only "en" shows the English label; every other language value is labelled Chinese.
        CAccountRow(
            Icons.Outlined.Translate,
            stringResource(R.string.language),
            stringResource(if (state.language == "en") R.string.language_en else R.string.language_zh),
        ) { panel = "language" }
        // Shows the full operation count, while the sheet lists at most the first 20.
        CAccountRow(Icons.Outlined.ReceiptLong, stringResource(R.string.operations), state.operations.size.toString()) { panel = "operations" }
        // Shown whether paired or not, and not gated on busy.
        TextButton({ model.forget() }) { Text(stringResource(R.string.forget)) }
        // The demo entry exists only in debug builds while unpaired.
        if (BuildConfig.DEBUG && !state.paired) { TextButton({ model.demo() }, enabled = !state.busy) { Text(stringResource(R.string.try_demo)) } }
    }
    // Any non-null key shows the sheet; dismissing it by gesture or scrim resets the key to null.
    panel?.let { current ->
        ModalBottomSheet(
            { panel = null },
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            containerColor = MaterialTheme.colorScheme.background,
        ) {
            Column(
                Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // The title is picked by key, and unmatched keys, including "owners", get the
                // choose-owner-space title.
                Text(stringResource(when (current) {
                    "computer-name" -> R.string.ui_computer_name
                    "privacy" -> R.string.c_privacy
                    "permission" -> R.string.c_device_permission
                    "operations" -> R.string.operations
                    "language" -> R.string.language
                    "appearance" -> R.string.appearance
                    else -> R.string.choose_owner_space
                }), style = MaterialTheme.typography.titleLarge)
                when (current) {
                    "computer-name" -> {
                        CField(computerName, { computerName = it }, stringResource(R.string.ui_computer_name))
                        // Sends the draft and closes the sheet; saving is blocked when the draft
                        // is blank.
                        TextButton({ model.renameComputer(computerName); panel = null }, enabled = computerName.isNotBlank()) {
                            Text(stringResource(R.string.save))
                        }
                    }
                    "appearance" -> AppearanceSelector(state.appearance) { model.appearance(it) }
                    "language" -> listOf("zh-CN" to R.string.language_zh, "en" to R.string.language_en).forEach { (code, label) ->
                        CAccountRow(Icons.Outlined.Translate, stringResource(label), if (state.language == code) "✓" else "") {
                            model.language(code); panel = null
                        }
                    }
                    "permission" -> {
                        Text(stringResource(if (state.paired) R.string.device_paired else R.string.connect_description))
                        // The revoke action is offered only when the device is paired.
                        if (state.paired) TextButton({ model.revoke(); panel = null }, enabled = !state.busy) { Text(stringResource(R.string.revoke)) }
                    }
                    "privacy" -> Text(stringResource(R.string.c_privacy_body))
                    "operations" -> {
                        Text(stringResource(R.string.accepted_hint))
                        // The error feedback carries the request id recorded under the
                        // "operations" trace key, which may be null.
                        state.operationsError?.let { ErrorFeedback(stringResource(R.string.receipt_refresh_failed), state.failureTraces["operations"]?.requestId) }
                        TextButton({ model.refreshOperations() }, enabled = !state.busy) { Text(stringResource(R.string.retry_recovery)) }
                        // Lists at most 20 operations, each as its id and translated status.
                        state.operations.take(20).forEach { Text("${it.operationId} · ${translatedState(it.status)}", style = MaterialTheme.typography.bodySmall) }
                    }
                    else -> state.owners.forEach { owner ->
                        TextButton(
                            { model.selectOwner(owner); panel = null },
                            Modifier.testTag("owner-space:${owner.ownerId}:${owner.spaceId}"),
                            enabled = !state.busy,
                        ) {
                            Text("${owner.label} · ${stringResource(if (owner.online) R.string.online else R.string.offline)}")
                        }
                    }
                }
                // The close button sits at the bottom of every sheet variant.
                TextButton({ panel = null }) { Text(stringResource(R.string.close)) }
            }
        }
    }
}

// 可点击的设置行：最小高 56，点击区域覆盖整行，尾部值单行显示、溢出省略。
@Composable
private fun CAccountRow(icon: ImageVector, label: String, value: String, click: () -> Unit) {
    Column {
        // The clickable modifier sits on the row itself, so the icon, label, value and chevron all
        // share one tap target.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = click),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
            // The label takes the remaining width through weight, which keeps the value and
            // chevron pinned to the trailing edge.
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 110.dp))
            Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(16.dp))
        }
        // Each row carries its own divider, so a list of rows is separated without extra dividers
        // at the call site.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
