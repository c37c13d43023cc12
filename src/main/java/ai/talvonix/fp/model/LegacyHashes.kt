/*
 * Serializable holder for three hash strings and their input version, defaulting to "v1".
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class LegacyHashes(
    val stable_hash_v2: String,
    val core_hash_v1: String,
    val entropy_hash_v1: String,
    val hash_inputs_version: String = "v1"
)
