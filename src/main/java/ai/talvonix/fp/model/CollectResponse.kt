package ai.talvonix.fp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Collect response. All fields are nullable.
 */
@Serializable
data class CollectResponse(
    @SerialName("_meta") val meta: CollectResponseMeta? = null,
    val success: Boolean? = null,
    val request_id: String? = null,
    val visitor_id: String? = null,
    val fingerprint_id: String? = null,
    val risk: ResponseRisk? = null,
    val identity: ResponseIdentity? = null,
    val automation: ResponseAutomation? = null,
    val network: ResponseNetwork? = null,
    val attestation: ResponseAttestation? = null,
    val compliance: ResponseCompliance? = null,
    val error: String? = null,
)
