/*
 * Location fix with coordinates and timestamp; accuracy and provider are optional, and isMock
 * defaults to false.
 */
package ai.talvonix.fp.model

data class LocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val timestampMs: Long,
    val provider: String? = null,
    val isMock: Boolean = false
)
