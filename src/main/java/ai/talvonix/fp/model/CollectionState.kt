/*
 * Serializable record of send flags, optional status and error, and latency.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectionState(
  val autoSend: Boolean,
  val sent: Boolean,
  val status: String?,
  val latency_ms: Long,
  val error: String?
)
