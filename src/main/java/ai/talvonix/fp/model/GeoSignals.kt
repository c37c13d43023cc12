/*
 * Holds one location reading together with spoofing-detection results as a kotlinx-serializable
 * record.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Only is_geo_spoofing_detected must be present when decoding; missing fields fall back to null or
 * empty lists.
 */
@Serializable
data class GeoSignals(
    val is_geo_spoofing_detected: Boolean,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy_meters: Float? = null,
    val timestamp_ms: Long? = null,
    val provider: String? = null,
    val is_mock: Boolean? = null,
    val location_age_ms: Long? = null,
    val strong_indicators: List<String> = emptyList(),
    val weak_indicators: List<String> = emptyList(),
    val spoofing_packages: List<String> = emptyList(),
)
