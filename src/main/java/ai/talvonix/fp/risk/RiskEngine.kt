/*
 * Derives risk flags and a confidence score from transport signals. detectRiskHints turns nullable
 * native detections into plain booleans. computeConfidence then scores the fingerprint from those
 * hints, the signals and the offline flag, so the hints must be computed first.
 */
package ai.talvonix.fp.risk

import ai.talvonix.fp.model.AdvancedRiskHints
import ai.talvonix.fp.model.ConfidenceComponents
import ai.talvonix.fp.model.FingerprintConfidence
import ai.talvonix.fp.model.RiskHints
import ai.talvonix.fp.model.TransportSignals

object RiskEngine {
    fun detectRiskHints(signals: TransportSignals): RiskHints {
        // Comparing with true or false directly makes a missing section count as not detected;
        // emulator is set only when is_real_device is explicitly false.
        val rooted = signals.integrity?.root_or_jailbreak_native == true
        val debugged = signals.integrity?.debugger_native == true
        val tampered = signals.integrity?.hooking_native == true
        val emulator = signals.runtime?.is_real_device == false
        val vpnDetected = signals.vpnProxy?.analysis?.isVPN == true
        val frida = signals.security_signals?.frida?.is_frida_detected == true
        val cloned = signals.security_signals?.cloned_app?.is_cloned_app_detected == true
        // Hooking feeds both aggregates, while Frida and cloning raise only app tamper, and root
        // and emulator raise only low integrity; debugger and VPN feed neither.
        val appTampered = tampered || frida || cloned
        val deviceIntegrityLow = rooted || tampered || emulator
        return RiskHints(
            is_emulator = emulator,
            is_rooted = rooted,
            is_debugger_attached = debugged,
            is_vpn_detected = vpnDetected,
            app_tamper_suspected = appTampered,
            device_integrity_low = deviceIntegrityLow
        )
    }

    /**
     * Nulls are kept here so that unknown stays distinct from false, which
     * AdvancedRiskHintsMerger.merge needs to fall back to backend values.
     */
    fun detectAdvancedRiskHints(signals: TransportSignals): AdvancedRiskHints = AdvancedRiskHints(
        is_frida_detected = signals.security_signals?.frida?.is_frida_detected,
        is_cloned_app_detected = signals.security_signals?.cloned_app?.is_cloned_app_detected,
        is_geo_spoofing_detected = signals.security_signals?.geo?.is_geo_spoofing_detected,
        // Tor/residential proxy/IP blocklist checks come from the backend.
        is_tor_detected = null,
        is_residential_proxy_detected = null,
        is_ip_blocklisted = null
    )

    fun computeConfidence(
        signals: TransportSignals,
        hints: RiskHints,
        offlineMode: Boolean
    ): FingerprintConfidence {
        // Each component takes one of two fixed values, so the score lies between 55 and 100. For
        // example, a named device with an API level, low integrity and an online connection scores
        // 35 + 25 + 10 + 15 = 85.
        val stability = if (signals.device_model.isNotBlank()) 35 else 20
        val entropy = if (signals.platform_api_level != null) 25 else 15
        val integrity = if (hints.device_integrity_low) 10 else 25
        val quality = if (!offlineMode && signals.is_connected) 15 else 10
        val score = (stability + entropy + integrity + quality).coerceIn(0, 100)
        // Reasons accumulate independently, so offline and disconnected can both appear; signals
        // healthy is added only when no other reason was.
        val reasons = buildList {
            if (hints.device_integrity_low) add("integrity risk detected")
            if (offlineMode) add("offline mode active")
            if (!signals.is_connected) add("network unavailable")
            if (isEmpty()) add("signals healthy")
        }
        return FingerprintConfidence(
            score = score,
            components = ConfidenceComponents(
                stability = stability,
                entropy = entropy,
                integrity = integrity,
                freshness = quality
            ),
            reasons = reasons
        )
    }
}
