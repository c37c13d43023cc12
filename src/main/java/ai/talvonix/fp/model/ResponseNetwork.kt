package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Network anomaly signals.
 */
@Serializable
data class ResponseNetwork(
    val is_vpn: Boolean? = null,
    val is_proxy: Boolean? = null,
    val is_tor: Boolean? = null,
    val geo_mismatch_detected: Boolean? = null,
)
