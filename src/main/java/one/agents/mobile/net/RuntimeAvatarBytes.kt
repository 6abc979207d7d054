package one.agents.mobile.net

/** Bounded, integrity-verified runtime avatar image bytes with their MIME type. */
data class RuntimeAvatarBytes(val mime: String, val bytes: ByteArray)
