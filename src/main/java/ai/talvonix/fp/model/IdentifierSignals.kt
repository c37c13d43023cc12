/*
 * Holds device and install identifier signals as a serializable record; every field has a default,
 * so missing keys decode to null or empty.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the snake_case property names exactly as written.
 */
@Serializable
public data class IdentifierSignals(
    val install_guid: String? = null,
    val app_set_id: String? = null,
    val app_set_scope: String? = null,
    val android_id: String? = null,
    val advertising_id_present: Boolean? = null,
    val advertising_id_limited: Boolean? = null,
    val availability: Map<String, String> = emptyMap(),
)
