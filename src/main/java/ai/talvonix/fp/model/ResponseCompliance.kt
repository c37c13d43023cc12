/*
 * Holds a response's compliance details for serialization; each field becomes null when its key is
 * missing.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseCompliance(
    val purpose: String? = null,
    val decision_type: String? = null,
    val is_final_decision: Boolean? = null
)
