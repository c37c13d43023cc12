/*
 * Holds one serializable snapshot of device, app, locale, display, network and memory details. It
 * also carries optional nested groups for runtime, integrity, storage, VPN or proxy, provenance,
 * identifiers and security data, plus battery fields, all nullable and defaulting to null.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, so vpnProxy stays camel case while the other
 * keys use underscores. When decoding, every property without a default must be present, including
 * nullable ones such as device_brand and network_type, while defaulted properties may be left out.
 */
@Serializable
data class TransportSignals(
    val os_name: String,
    val os_version: String,
    val device_model: String,
    val device_brand: String?,
    val device_type: String,
    val app_version: String,
    val build_number: String,
    val bundle_id: String,
    val locale: String,
    val timezone: String,
    val screen_width: Int? = null,
    val screen_height: Int? = null,
    val pixel_ratio: Double? = null,
    val font_scale: Double? = null,
    val network_type: String?,
    val is_connected: Boolean,
    val platform_api_level: Int?,
    val supports_biometrics: Boolean,
    val total_memory: Long? = null,
    val runtime: RuntimeSignals? = null,

    // Device integrity signals.
    val integrity: IntegritySignals? = null,

    // Storage anomaly detection.
    val storage_anomaly: StorageAnomaly? = null,

    // VPN/proxy detection.
    val vpnProxy: VpnProxySignals? = null,

    // Provenance of the collected attributes.
    val attribute_provenance: SignalAttributeProvenance? = null,

    // Device identifier set.
    val identifiers: IdentifierSignals? = null,

    // Security-related signals.
    val security_signals: SecuritySignals? = null,

    // Battery level and state.
    val battery_level: Int? = null,
    val battery_state: String? = null,
)
