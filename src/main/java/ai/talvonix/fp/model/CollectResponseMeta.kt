/*
 * Carries optional metadata about a collect response, such as timing, channel and version fields.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the serialized input decode without error.
 */
@Serializable
data class CollectResponseMeta(
    val request_id: String? = null,
    val success: Boolean? = null,
    val processing_time_ms: Double? = null,
    val collect_time_ms: Double? = null,
    val channel: String? = null,
    val sdk_version: String? = null,
    val schema_version: String? = null
)
