package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/** Network enrichment block. */
@Serializable
public data class NetworkEnrichment(
    val provider_status: String? = null,
    val blocklist_category: String? = null,
    val geo_distance_km: Double? = null,
    val country_mismatch: Boolean? = null,
    val geo_mismatch_detected: Boolean? = null,
    val reasons: List<String>? = null,
)
