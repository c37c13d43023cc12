/*
 * Holds a response's drift details; missing keys decode to null fields.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseDrift(
    val detected: Boolean? = null,
    val type: String? = null,
    val changed_fields: List<String>? = null
)
