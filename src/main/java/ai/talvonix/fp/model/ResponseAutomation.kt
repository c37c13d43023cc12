/*
 * Serializable automation result holding an optional score, signal values and reason strings, all
 * defaulting to null.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseAutomation(
    val score: Double? = null,
    val signals: AutomationSignalValues? = null,
    val reasons: List<String>? = null
)
