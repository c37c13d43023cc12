/*
 * Serializable attestation result with provider, status and verified flag, each optional and
 * defaulting to null.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseAttestation(
    val provider: String? = null,
    val status: String? = null,
    val verified: Boolean? = null
)
