/*
 * Serializable cloned-app verdict with strong and medium indicator lists and reasons, each list
 * defaulting to empty.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ClonedAppSignals(
    val is_cloned_app_detected: Boolean,
    val strong_indicators: List<String> = emptyList(),
    val medium_indicators: List<String> = emptyList(),
    val reasons: List<String> = emptyList()
)
