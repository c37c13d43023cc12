/*
 * Serializable record pairing attribute coverage with warning flags, which default to an empty
 * list.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class SignalAttributeProvenance(
    val coverage: SignalAttributeCoverage,
    val warning_flags: List<String> = emptyList(),
)
