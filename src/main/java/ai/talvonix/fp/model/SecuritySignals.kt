/*
 * Serializable bundle of Frida, geo and cloned-app signals, each null when absent.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class SecuritySignals(
    val frida: FridaSignals? = null,
    val geo: GeoSignals? = null,
    val cloned_app: ClonedAppSignals? = null
)
