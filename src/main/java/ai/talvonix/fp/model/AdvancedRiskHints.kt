package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Additional advanced-runtime and network hints. All fields are optional.
 *
 * The fields are [Boolean?][Boolean] so that a value that could not be determined stays null and
 * is left out of the serialized output unless defaults are encoded, rather than sent as `false`.
 */
@Serializable
data class AdvancedRiskHints(
    val is_frida_detected: Boolean? = null,
    val is_geo_spoofing_detected: Boolean? = null,
    val is_cloned_app_detected: Boolean? = null,
    val is_tor_detected: Boolean? = null,
    val is_residential_proxy_detected: Boolean? = null,
    val is_ip_blocklisted: Boolean? = null
)
