/*
 * Holds a risk assessment response whose fields are all optional and default to null when missing.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Property names are snake_case, so serialized keys match them without any renaming annotations.
 */
@Serializable
data class ResponseRisk(
    val action: String? = null,
    val risk_level: String? = null,
    val risk_score: Int? = null,
    val automation_score: Double? = null,
    val platform: String? = null,
    val automation_status: String? = null,
    val attestation_status: String? = null,
    val identifier_strength: String? = null,
    val signals: List<String>? = null,
)
