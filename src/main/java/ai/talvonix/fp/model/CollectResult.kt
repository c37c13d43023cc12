/*
 * Defines the serializable collection result, bundling visitor and device identifiers, confidence,
 * risk hints, signals, optional attestation and backend data, timestamp, SDK details, warnings and
 * errors.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, while the rest are required; keys
 * match the snake_case property names.
 */
@Serializable
data class CollectResult(
    val visitor_id: String,
    val device_fingerprint_id: String,
    val fingerprint_confidence: FingerprintConfidence,
    val risk_hints: RiskHints,
    val signals: TransportSignals,
    val attestation: PlayIntegrityAttestation? = null,
    val advanced_risk_hints: AdvancedRiskHints? = null,
    val collection: CollectionState,
    val timestamp: Long,
    val sdk: SdkInfo,
    val backend: BackendMeta? = null,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
)
