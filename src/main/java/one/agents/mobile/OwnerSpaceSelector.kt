/*
 * Shows a header row with the app name and a connection-status label for the current owner space,
 * plus a dialog for switching between owner spaces. ownerOffline decides the status label,
 * checking local flags and error codes through ownerConnectionError. The dialog lists the current
 * source and every known owner, each owner/space pair once. Choosing an entry calls select and
 * closes the dialog, while the refresh button leaves it open.
 */
package one.agents.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import one.agents.mobile.contract.OwnerSpace

/**
 * Only these two error codes count as a lost owner connection; any other code leaves the owner
 * status to the other checks.
 */
fun ownerConnectionError(code: String): Boolean = code == "owner_offline" || code == "owner_unavailable"
/**
 * With no owner selected this is always false. Otherwise any one of cache-only data, an offline
 * owner, or a connection code in either syncError or error marks it offline.
 */
fun ownerOffline(state: MobileState): Boolean { val owner = state.owner ?: return false
    return state.ownerCacheOnly || !owner.online || state.syncError?.let(::ownerConnectionError) == true || state.error?.let(::ownerConnectionError) == true }

@Composable
fun OwnerSpaceSelector(state: MobileState, select: (OwnerSpace) -> Unit, refresh: () -> Unit) {
    // Nothing is drawn in demo mode, or when no owner is selected, the device isn't paired and no
    // owners are known.
    if (state.demo || (state.owner == null && !state.paired && state.owners.isEmpty())) return
    // The remember keys reset open to false whenever the current owner, space or dataEpoch
    // changes, so a switch closes the dialog.
    val current = state.owner; var open by remember(current?.ownerId, current?.spaceId, current?.dataEpoch) { mutableStateOf(false) }
    // Current source first, then the known owners, without repeating an owner/space pair
    val sources = (listOfNotNull(current) + state.owners).distinctBy { it.ownerId to it.spaceId }
    Row(Modifier.fillMaxWidth().heightIn(min=56.dp).clickable{open=true}.padding(horizontal=16.dp), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.CenterVertically) { DawnRing(); Spacer(Modifier.width(12.dp)); Text("Agents One", Modifier.weight(1f), color=MaterialTheme.colorScheme.onSurface, style=MaterialTheme.typography.titleMedium.copy(fontFamily=CFont))
        // The checks run in order, so a known offline state wins over an uncertain sync state. An
        // unknown status is shown only when the owner is not already judged offline.
        Text("• ${stringResource(when { ownerOffline(state)->R.string.offline; state.syncError!=null->R.string.connection_status_unknown; current==null->R.string.no_source_selected; current.online->R.string.online; else->R.string.offline })}", color=MaterialTheme.colorScheme.primary, style=MaterialTheme.typography.labelMedium)
    }
    // Refresh is the confirm button but does not close the dialog. It is disabled while state.busy
    // is set.
    if (open) AlertDialog({open=false}, { TextButton(refresh,enabled=!state.busy){Text(stringResource(R.string.refresh))} },
        dismissButton={TextButton({open=false}){Text(stringResource(R.string.close))}}, title={Text(stringResource(R.string.select_source))},
        text={LazyColumn(Modifier.heightIn(max=380.dp)) { state.error?.let{item{ErrorFeedback(translatedError(it),failureRequestId(state,"global",it))}}
            // The empty-list message is shown only when there is also no error, so the error
            // feedback item stands alone.
            if(sources.isEmpty() && state.error==null) item{Text(stringResource(R.string.no_owners),style=MaterialTheme.typography.bodySmall)}
            // Keying by the owner/space pair is unique here because sources were deduplicated by
            // that same pair.
            items(sources,key={it.ownerId to it.spaceId}){source->val isCurrent=source.ownerId==current?.ownerId&&source.spaceId==current?.spaceId
                Column(Modifier.fillMaxWidth().clickable{select(source);open=false}.background(if(isCurrent)MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background).padding(10.dp)){
                    Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Icon(Icons.Rounded.Cloud,null,tint=MaterialTheme.colorScheme.primary);Spacer(Modifier.width(8.dp)); Text(source.label,Modifier.weight(1f),style=MaterialTheme.typography.bodyMedium);if(isCurrent)Icon(Icons.Rounded.CheckCircle,stringResource(R.string.selected),tint=MaterialTheme.colorScheme.primary)}
                    // Latency is shown only for the current online source. A value of 42 gives the
                    // online label followed by " · 42ms", and a missing value gives "—".
                    Spacer(Modifier.height(2.dp));Text(if(source.online)stringResource(R.string.online)+(if(isCurrent)" · "+(source.latencyMs?.let{"${it}ms"}?:"—") else "") else stringResource(R.string.offline),style=MaterialTheme.typography.labelSmall)
                }
            }
        }})
}
