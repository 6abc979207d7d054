/*
 * Holds the mobile screen's observable state and runs avatar loading, artifact download
 * preparation and foreground event observation against the current session. Each network operation
 * snapshots session values such as client, credentials, owner and the version counters before
 * calling out, then rechecks them afterwards so results from a session that has since changed are
 * dropped. Avatar fetches run under identityLock inside the loader given to
 * avatarCache.loadMissing. Artifact preparation stages a downloaded file and hands it to the
 * caller exactly once, discarding it on any failure. Foreground changes start or stop event
 * observation, and every stop bumps observationVersion.
 */
package one.agents.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import one.agents.mobile.contract.Artifact
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.Runtime
import one.agents.mobile.contract.validateMobileSchema
import one.agents.mobile.net.MobileApiException
import one.agents.mobile.net.MobileControlClient
import one.agents.mobile.net.OwnerBinding

class MobileViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(MobileState())
    val state: StateFlow<MobileState> = _state.asStateFlow()
    private val artifactFiles = ArtifactFiles(application)
    /**
     * Unknown keys are ignored so extra server fields do not fail decoding; with explicitNulls
     * off, absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private var client: MobileControlClient? = null
    private var credentials: Credentials? = null
    private var foreground = false
    private var observedGrantRevision: String? = null
    /**
     * Compared by prepareArtifact's current() check; any change invalidates a download that is
     * still in flight.
     */
    private var generation = 0
    private var eventJob: Job? = null
    private var navigationVersion = 0
    /**
     * Incremented on every stop, so each observation run can be told apart from the ones before
     * it.
     */
    private var observationVersion = 0

    suspend fun loadRuntimeAvatar(runtime: Runtime): RuntimeAvatarLoad {
        // A runtime with no avatar gets a demo image keyed by its id, with no network call.
        val reference = runtime.avatar ?: return RuntimeAvatarLoad.Ready(
            RuntimeAvatarImage(runtimeAvatarSource(), demoRuntimeAvatarImage(runtime.id)),
        )
        if (!reference.startsWith("artifact://")) return RuntimeAvatarLoad.Missing

        val source = runtimeAvatarSource()

        // The avatar still belongs to the same session and the runtime still points at it.
        fun current(): Boolean =
            !state.value.demo &&
                credentials != null &&
                runtimeAvatarSource() == source &&
                state.value.runtimes.any { it.id == runtime.id && it.avatar == reference }

        return identityLock.withLock {
            avatarCache.loadMissing(source, runtime, reference) {
                val owner = _state.value.owner
                    ?: return@loadMissing RuntimeAvatarLoad.Missing
                if (_state.value.demo || credentials == null) return@loadMissing RuntimeAvatarLoad.Missing
                // Rechecked before and after the fetch; a failed check throws
                // IllegalStateException, so an image from a changed session or a retargeted avatar
                // is never returned as Ready.
                check(current()) {
                    "Runtime avatar source changed"
                }
                val api = requireNotNull(client) { "Runtime avatar client is unavailable" }
                val bytes = call {
                    api.runtimeAvatar(OwnerBinding(owner.ownerId, owner.spaceId), runtime.id, reference)
                }
                check(current()) {
                    "Runtime avatar source changed"
                }
                RuntimeAvatarLoad.Ready(
                    RuntimeAvatarImage(
                        source = source,
                        image = validatedMobileSchemaImage(reference, bytes.bytes),
                    ),
                )
            }
        }
    }

    /**
     * Checks run in order: owner online, then capability and allowed action, then the artifact
     * still listed under a known run; each failure maps to its own error code.
     */
    internal fun prepareArtifact(artifact: Artifact, ready: (PreparedArtifact) -> Unit) = action {
        val owner = state.value.owner ?: throw MobileApiException("owner_offline", 0)
        if (state.value.demo || "artifact:read" !in owner.capabilities || "download" !in artifact.allowedActions) {
            throw MobileApiException("scope_denied", 403)
        }
        val bound = state.value.runs.any { run ->
            run.artifacts.any { child -> child.id == artifact.id && child.runId == artifact.runId }
        }
        if (!bound) throw MobileApiException("resource_not_found", 404)
        // Snapshots taken before any network call; current() compares against them after each
        // suspension point.
        val version = generation
        val navigation = navigationVersion
        val deviceId = credentials?.deviceId ?: throw MobileApiException("credential_expired", 401)
        val grantRevision = observedGrantRevision ?: throw MobileApiException("protocol_incompatible", 0)
        val binding = OwnerBinding(owner.ownerId, owner.spaceId)
        val clientSnapshot = client ?: throw MobileApiException("credential_expired", 401)
        // The artifact still belongs to the same session, navigation, owner space and data epoch.
        val current: () -> Boolean = {
            generation == version &&
                navigationVersion == navigation &&
                client === clientSnapshot &&
                credentials?.deviceId == deviceId &&
                observedGrantRevision == grantRevision &&
                state.value.runs.any { run ->
                    run.artifacts.any { child -> child.id == artifact.id && child.runId == artifact.runId }
                } &&
                state.value.owner.let { currentOwner ->
                    currentOwner != null &&
                        currentOwner.ownerId == binding.ownerId &&
                        currentOwner.spaceId == binding.spaceId &&
                        currentOwner.dataEpoch == owner.dataEpoch &&
                        "artifact:read" in currentOwner.capabilities
                }
        }
        // The artifact is re-read and schema-validated, and the fresh copy is downloaded rather
        // than the caller's possibly stale one.
        val raw = call { clientSnapshot.read(binding, listOf("artifacts", artifact.id)) }
        validateMobileSchema("Artifact", raw)
        val fresh: Artifact = json.decodeFromJsonElement(raw)
        // A response for a different id or run counts as a protocol error, not a missing resource.
        if (fresh.id != artifact.id || fresh.runId != artifact.runId) {
            throw MobileApiException("protocol_incompatible", 0)
        }
        if (!current()) throw CancellationException("Artifact binding changed")
        var staged: File? = null
        try {
            call {
                artifactFiles.stage { target ->
                    clientSnapshot.downloadArtifact(binding, fresh, target)
                }.also { staged = it }
            }
            if (!current()) throw CancellationException("Artifact binding changed")
            // current is passed on so the consumer can recheck the binding later while it uses the
            // file.
            ready(PreparedArtifact(staged!!, fresh, current))
            // Ownership of the file passes to the caller here, who releases it through
            // discardArtifact. If ready throws, staged is still set and finally deletes it.
            staged = null
        } finally {
            staged?.let(artifactFiles::discard)
        }
    }

    internal fun discardArtifact(artifact: PreparedArtifact) {
        artifactFiles.discard(artifact.file)
    }

    fun observeForeground(active: Boolean) {
        foreground = active
        // The flag is stored before starting or stopping, so it already holds the new value while
        // that work runs.
        if (active) startEventObservation() else stopEventObservation()
    }

    private fun stopEventObservation() {
        observationVersion += 1
        eventJob?.cancel()
        eventJob = null
    }

    fun retryEventObservation() {
        // Stopping first cancels the old job and bumps observationVersion before a new run starts,
        // so two runs never share a version.
        stopEventObservation()
        startEventObservation()
    }

}
