/*
 * Keeps what the device remembers between launches in private SharedPreferences: the endpoint,
 * the credentials and the pending refresh rotation id, the device label, language and appearance,
 * a computer name per owner, and the last owner context. The owner context is returned only for
 * the device and endpoint it was saved with. Credential writes are committed at once, so a
 * rotated refresh credential is on disk before it is used.
 */
package one.agents.mobile

import android.app.Application
import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import one.agents.mobile.contract.Credentials
import one.agents.mobile.contract.OwnerSpace

/** The owner last loaded, with the grant revision its bootstrap reported. */
@Serializable
data class LastOwnerContext(
    val owner: OwnerSpace,
    val grantRevision: String,
)

class DevicePreferences(application: Application) {
    private val store = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /** Empty until pairing saves one. */
    val endpoint: String get() = store.getString(ENDPOINT, null).orEmpty()
    val deviceLabel: String get() = store.getString(DEVICE_LABEL, null).orEmpty()
    val language: String get() = store.getString(LANGUAGE, null) ?: "en"
    val appearance: String get() = store.getString(APPEARANCE, null) ?: "system"

    /** The id of a refresh that was started but has not yet succeeded. */
    val rotationId: String? get() = store.getString(ROTATION_ID, null)

    /** Null when none are stored or the stored value cannot be read. */
    fun credentials(): Credentials? = store.getString(CREDENTIALS, null)?.let { text ->
        runCatching { json.decodeFromString(Credentials.serializer(), text) }.getOrNull()
    }

    /**
     * Compares the device id, not the token, so the context survives credential refreshes; the
     * caller compares the grant revision itself.
     */
    fun lastOwnerContext(credentials: Credentials): LastOwnerContext? {
        if (store.getString(CONTEXT_DEVICE, null) != credentials.deviceId ||
            store.getString(CONTEXT_ENDPOINT, null) != endpoint
        ) return null
        return store.getString(CONTEXT, null)?.let { text ->
            runCatching { json.decodeFromString(LastOwnerContext.serializer(), text) }.getOrNull()
        }
    }

    /** Empty when no name was given for this owner. */
    fun computerName(ownerId: String): String = store.getString(COMPUTER_NAME + ownerId, null).orEmpty()

    /** A successful refresh ends the rotation, so the stored rotation id is dropped too. */
    fun saveCredentials(credentials: Credentials, endpoint: String? = null) {
        val editor = store.edit()
            .putString(CREDENTIALS, json.encodeToString(Credentials.serializer(), credentials))
            .remove(ROTATION_ID)
        if (endpoint != null) editor.putString(ENDPOINT, endpoint)
        editor.commit()
    }

    fun setRotationId(value: String) {
        store.edit().putString(ROTATION_ID, value).commit()
    }

    fun setDeviceLabel(value: String) {
        store.edit().putString(DEVICE_LABEL, value).apply()
    }

    fun setLanguage(value: String) {
        store.edit().putString(LANGUAGE, value).apply()
    }

    fun setAppearance(value: String) {
        store.edit().putString(APPEARANCE, value).apply()
    }

    fun renameComputer(ownerId: String, name: String) {
        store.edit().putString(COMPUTER_NAME + ownerId, name).apply()
    }

    fun saveLastOwnerContext(owner: OwnerSpace, grantRevision: String, credentials: Credentials) {
        store.edit()
            .putString(CONTEXT, json.encodeToString(LastOwnerContext.serializer(), LastOwnerContext(owner, grantRevision)))
            .putString(CONTEXT_DEVICE, credentials.deviceId)
            .putString(CONTEXT_ENDPOINT, endpoint)
            .commit()
    }

    fun clearLastOwnerContext() {
        store.edit().remove(CONTEXT).remove(CONTEXT_DEVICE).remove(CONTEXT_ENDPOINT).commit()
    }

    /** Signs the device out; the endpoint and the display settings stay. */
    fun forgetCredentials() {
        store.edit()
            .remove(CREDENTIALS)
            .remove(ROTATION_ID)
            .remove(CONTEXT)
            .remove(CONTEXT_DEVICE)
            .remove(CONTEXT_ENDPOINT)
            .commit()
    }

    private companion object {
        const val FILE_NAME = "agents_one_device"
        const val ENDPOINT = "endpoint"
        const val CREDENTIALS = "credentials"
        const val ROTATION_ID = "rotation_id"
        const val DEVICE_LABEL = "device_label"
        const val LANGUAGE = "language"
        const val APPEARANCE = "appearance"
        const val COMPUTER_NAME = "computer_name:"
        const val CONTEXT = "owner_context"
        const val CONTEXT_DEVICE = "owner_context_device"
        const val CONTEXT_ENDPOINT = "owner_context_endpoint"
    }
}
