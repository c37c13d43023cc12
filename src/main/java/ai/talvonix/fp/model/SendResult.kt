/*
 * Holds the outcome of one send attempt: whether it was sent, a status that may be absent, the
 * elapsed time in milliseconds, and an optional error, response and details taken from that
 * response.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode this class; every field after latency_ms defaults to
 * null, so callers may omit those, while sent, status and latency_ms must always be given.
 */
@Serializable
data class SendResult(
    val sent: Boolean,
    val status: Int?,
    val latency_ms: Long,
    val error: String? = null,
    val response: CollectResponse? = null,
    val request_id: String? = null,
    val matched_on: String? = null,
    val needs_secondary_verification: Boolean? = null,
    val risk_level: String? = null,
    val bot_score: Double? = null,
    val risk: ResponseRisk? = null,
    val identity: ResponseIdentity? = null,
    val automation: ResponseAutomation? = null,
    val network: ResponseNetwork? = null,
    val attestation: ResponseAttestation? = null,
    val advanced_risk_hints: AdvancedRiskHints? = null,
    val network_enrichment: NetworkEnrichment? = null
)
