/*
 * Holds one Play Integrity attestation result for serialization; token, hash and error fields stay
 * null unless given.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Without SerialName annotations, the snake_case property names are the serialized keys exactly as
 * written.
 */
@Serializable
data class PlayIntegrityAttestation(
    val provider: String = "play_integrity",
    val verdict_type: String = "standard",
    val enabled: Boolean,
    val available: Boolean,
    val cloud_project_number_configured: Boolean,
    val status: String,
    val request_hash: String? = null,
    val token: String? = null,
    val token_sha256: String? = null,
    val error_code: Int? = null,
    val error_message: String? = null,
)
