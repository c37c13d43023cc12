/*
 * Serializable pair of an execution-environment string and a nullable real-device flag.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeSignals(
    val execution_environment: String,
    val is_real_device: Boolean?,
)
