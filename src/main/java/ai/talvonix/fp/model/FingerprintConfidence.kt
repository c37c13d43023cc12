/*
 * Holds a serializable integer score, its component breakdown and the reason strings.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class FingerprintConfidence(
    val score: Int,
    val components: ConfidenceComponents,
    val reasons: List<String>
)
