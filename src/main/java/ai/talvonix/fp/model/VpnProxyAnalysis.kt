/*
 * Serializable VPN verdict holding a flag, a score, and textual reasons and indicators.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class VpnProxyAnalysis(
    val isVPN: Boolean,
    val vpnScore: Int,
    val reasons: List<String>,
    val indicators: List<String>,
)
