/*
 * Holds one conversation message as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package one.agents.mobile.contract

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be left out when decoding. The others, including the nullable id,
 * have no default and must be supplied.
 */
@Serializable
data class Message(
  val id: String?,
  val clientMessageId: String? = null,
  val conversationId: String,
  val messageSeq: String,
  val messageRevision: String? = null,
  val turnId: String? = null,
  val runId: String? = null,
  val kind: String,
  val content: String,
  val runtimeId: String? = null,
  val visibleToUser: Boolean,
  val createdAt: String,
)
