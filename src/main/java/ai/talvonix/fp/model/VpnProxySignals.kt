package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * VPN/proxy detection signals.
 */
@Serializable
data class VpnProxySignals(
    val analysis: VpnProxyAnalysis
)
