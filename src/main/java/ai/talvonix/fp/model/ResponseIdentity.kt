/*
 * Carries a response's device identity fields; each defaults to null, so missing keys still
 * deserialize.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Snake_case property names serve directly as the serialized keys.
 */
@Serializable
data class ResponseIdentity(
    val device_id: String? = null,
    val device_profile_id: String? = null,
    val is_new_device: Boolean? = null,
    val seen_count: Int? = null,
    val matched_on: String? = null,
    val lifecycle: ResponseLifecycle? = null,
    val drift: ResponseDrift? = null,
)
