package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Frida Instrumentation Detection.
 *
 * Result of the Frida check, with the strong and medium indicators found and the reasons.
 */
@Serializable
data class FridaSignals(
    val is_frida_detected: Boolean,
    val strong_indicators: List<String> = emptyList(),
    val medium_indicators: List<String> = emptyList(),
    val reasons: List<String> = emptyList()
)
