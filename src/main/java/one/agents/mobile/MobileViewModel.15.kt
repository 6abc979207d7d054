/*
 * Handles choosing an owner space and refreshing the connection, and publishes the results through
 * one state flow. A refresh takes the stored client, fetches the owner list, decodes it into a
 * page and replaces the owners in state. If exactly one owner comes back, it is opened at once.
 * Both actions run through the class's action wrapper.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import one.agents.mobile.contract.OwnerSpace
import one.agents.mobile.contract.OwnerSpacePage
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

// The owner selection and connection refresh actions.
// They use these members declared elsewhere in the class:
//   suspend fun <T> call(block: () -> T): T
//   fun action(flag: Boolean = ..., block: suspend () -> Unit)
//   private suspend fun loadOwner(owner: OwnerSpace)
class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = mutable.asStateFlow()
    private val json = Json
    /**
     * While this is null, a refresh throws a credential_expired error with code 401 and makes no
     * request.
     */
    private var client: MobileControlClient? = null

    fun selectOwner(owner: OwnerSpace) = action { loadOwner(owner) }

    fun refreshConnection() = action {
        val activeClient = client ?: throw MobileApiException("credential_expired", 401)
        val response: JsonElement = call { activeClient.listOwners() }
        val page = json.decodeFromJsonElement(OwnerSpacePage.serializer(), response)
        // Replaces the whole owner list, and copy keeps every other state field as it was.
        mutable.update { it.copy(owners = page.items) }
        // A single owner space is opened right away.
        if (page.items.size == 1) loadOwner(page.items.single())
    }
}
