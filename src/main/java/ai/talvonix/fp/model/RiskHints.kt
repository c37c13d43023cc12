/*
 * Serializable record of six boolean risk flags; property names serve directly as serialized keys.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class RiskHints(
    val is_emulator: Boolean,
    val is_rooted: Boolean,
    val is_debugger_attached: Boolean,
    val is_vpn_detected: Boolean,
    val app_tamper_suspected: Boolean,
    val device_integrity_low: Boolean,
)
