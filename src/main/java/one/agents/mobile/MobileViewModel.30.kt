/*
 * Declares an Android view model whose only member is a private record grouping one change's key,
 * owner binding, device, epoch, suffix, optional JSON body, optional revision, method and action.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.serialization.json.JsonObject
import one.agents.mobile.net.OwnerBinding

/**
 * Takes the Application through AndroidViewModel and has no state or methods beyond that nested
 * record.
 */
class MobileViewModel(application: Application) : AndroidViewModel(application) {

    // Data holder for a queued change.
    private data class PendingMutation(
        val key: String,
        val binding: OwnerBinding,
        val deviceId: String,
        val epoch: String,
        val suffix: List<String>,
        val body: JsonObject?,
        val revision: String?,
        val method: String,
        val action: String,
    )

}
