/*
 * Builds and combines advanced risk hints. fromSignals reads device-side detections from transport
 * signals and leaves the network checks null. merge folds those local hints with the backend's,
 * and the network enrichment's provider status gates the network hints.
 */
package ai.talvonix.fp.risk

import ai.talvonix.fp.model.AdvancedRiskHints
import ai.talvonix.fp.model.NetworkEnrichment
import ai.talvonix.fp.model.TransportSignals

object AdvancedRiskHintsMerger {
    fun fromSignals(signals: TransportSignals): AdvancedRiskHints = AdvancedRiskHints(
        is_frida_detected = signals.security_signals?.frida?.is_frida_detected,
        is_geo_spoofing_detected = signals.security_signals?.geo?.is_geo_spoofing_detected,
        is_cloned_app_detected = signals.security_signals?.cloned_app?.is_cloned_app_detected,
        is_tor_detected = null,
        is_residential_proxy_detected = null,
        is_ip_blocklisted = null,
    )

    // Local device detections take precedence; network-derived hints come only from the backend.
    fun merge(
        local: AdvancedRiskHints?,
        backend: AdvancedRiskHints?,
        enrichment: NetworkEnrichment?
    ): AdvancedRiskHints? {
        if (local == null && backend == null) return null
        // This is true when enrichment is null or its status is anything but unavailable, so
        // missing enrichment does not hide backend network hints.
        val providerAvailable = enrichment?.provider_status != "unavailable"

        // The elvis operator falls back only on null: a local false beats a backend true, while a
        // local null takes the backend value.
        return AdvancedRiskHints(
            is_frida_detected = local?.is_frida_detected ?: backend?.is_frida_detected,
            is_geo_spoofing_detected = local?.is_geo_spoofing_detected ?: backend?.is_geo_spoofing_detected,
            is_cloned_app_detected = local?.is_cloned_app_detected ?: backend?.is_cloned_app_detected,
            is_tor_detected = if (providerAvailable) backend?.is_tor_detected else null,
            is_residential_proxy_detected = if (providerAvailable) backend?.is_residential_proxy_detected else null,
            is_ip_blocklisted = if (providerAvailable) backend?.is_ip_blocklisted else null
        )
    }
}
