/*
 * Serializable holder of four integer scores; no ranges are enforced here.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfidenceComponents(
  val stability: Int,
  val entropy: Int,
  val integrity: Int,
  val freshness: Int
)
