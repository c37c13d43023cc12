/*
 * Holds several hash strings as one serializable record, with an input-version default and
 * optional legacy hashes.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class Hashes(
  val stable_hash_v2: String,
  val core_hash_v1: String,
  val entropy_hash_v1: String,
  val hash_inputs_version: String = "v1",
  val legacy_android: LegacyHashes? = null
)
