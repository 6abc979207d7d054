/*
 * Holds the mobile app's pairing state and runs the flow that pairs the device with an Owner.
 * Persisted settings in DevicePreferences seed the initial MobileState, and each step of pairing
 * publishes its progress through one state flow. Pairing claims an invitation, polls the claim
 * until approval, exchanges it for credentials, saves them, then lists the Owner spaces. The
 * client, credentials and token fields are replaced together during pairing, and the client reads
 * the token through a lambda.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpacePage
import one.agents.mobile.contract.PairingClaim
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = DevicePreferences(application)
    /**
     * Unknown response keys are ignored, and absent nullable fields decode as null rather than
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private var client: MobileControlClient? = null
    private var credentials: Credentials? = null
    private var token: String? = null
    /**
     * The initial state counts the device as paired whenever stored credentials exist.
     */
    private val mutable = MutableStateFlow(
        MobileState(
            endpoint = preferences.endpoint,
            deviceLabel = preferences.deviceLabel,
            paired = preferences.credentials != null,
        )
    )

    /**
     * Exposes the mutable flow as a read-only StateFlow, so only this class can change the state.
     */
    val state: StateFlow<MobileState> = mutable

    /**
     * Pairs this device with an Owner: claims the invitation, waits for approval,
     * stores the issued credentials and loads the Owner spaces.
     */
    fun pair(endpoint: String, invitation: String, deviceLabel: String) {
        action {
            // Pairing is refused while a connection is already stored.
            require(!state.value.paired) { "Forget the current connection before pairing another Owner" }
            // The lambda reads the token field each time it runs, so the client sees the token
            // assigned later in this flow.
            val api = createApi(endpoint.trim()) { token }
            // Closes any previous client before replacing it.
            client?.close()
            client = api
            var claim = json.decodeFromJsonElement<PairingClaim>(
                call {
                    api.claimPairing(
                        buildJsonObject {
                            put("invitation", invitation.trim())
                            put("deviceLabel", deviceLabel.trim())
                        }
                    )
                }
            )
            mutable.update { it.copy(pairingClaim = claim) }
            // A claim without a proof cannot be polled or exchanged, so it is reported as
            // protocol_incompatible.
            val proof = claim.claimProof ?: throw MobileApiException("protocol_incompatible", 0)
            // One mutation id is created before polling, so the exchange and its retry send the
            // same id.
            val exchangeId = MobileControlClient.newMutationId()

            // Poll the claim until it is approved, rejected or expired.
            val element: JsonElement = run {
                // At most 150 polls with 2000 ms delays, so roughly 300 seconds pass before giving
                // up.
                repeat(150) {
                    if (claim.state == "approved") {
                        return@run try {
                            call { api.exchangeClaim(claim.id, proof, exchangeId) }
                        } catch (e: IOException) {
                            // API errors propagate unchanged; only other IOExceptions get the
                            // single retry after 300 ms.
                            if (e is MobileApiException) throw e
                            // Retry the exchange once after a transport failure.
                            delay(300L)
                            call { api.exchangeClaim(claim.id, proof, exchangeId) }
                        }
                    }
                    if (setOf("rejected", "expired").contains(claim.state)) {
                        throw MobileApiException(
                            if (claim.state == "rejected") "claim_rejected" else "invitation_expired",
                            0,
                        )
                    }
                    delay(2000L)
                    claim = json.decodeFromJsonElement<PairingClaim>(call { api.pairingClaim(claim.id, proof) })
                    mutable.update { it.copy(pairingClaim = claim) }
                }
                // Reached only when 150 polls pass without approval, rejection or expiry.
                throw MobileApiException("invitation_expired", 0)
            }

            val newCredentials = json.decodeFromJsonElement<Credentials>(element)
            // Credentials and the trimmed endpoint are saved before the in-memory fields and state
            // change.
            preferences.saveCredentials(newCredentials, endpoint.trim())
            preferences.deviceLabel = deviceLabel.trim()
            credentials = newCredentials
            token = newCredentials.accessToken
            mutable.update {
                it.copy(
                    deviceLabel = deviceLabel.trim(),
                    pairingClaim = null,
                    unlocked = false,
                    paired = true,
                )
            }

            val owners = json.decodeFromJsonElement<OwnerSpacePage>(call { api.listOwners() }).items
            mutable.update { it.copy(owners = owners) }
            // With exactly one Owner it is loaded automatically; otherwise the list is only
            // published.
            if (owners.size == 1) {
                loadOwner(owners.single())
            }
        }
    }
}
