/*
 * Models a decoded result record: a required status plus optional request id, error, risk scores
 * and nested sections, all read through kotlinx.serialization.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys unchanged; decoding fails without status, while any other
 * absent key becomes null.
 */
@Serializable
data class BackendMeta(
    val request_id: String? = null,
    val status: Int,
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
    val network_enrichment: NetworkEnrichment? = null,
    val error: String? = null,
    val response: CollectResponse? = null
)
