/*
 * Holds device integrity flags in one serializable record: three required booleans report native
 * capabilities, and the remaining booleans are nullable, so each may carry no value.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * The snake_case property names, as written, serve as the serialized keys.
 */
@Serializable
data class IntegritySignals(
    val native_signal_bridge_available: Boolean,
    val native_attestation_available: Boolean,
    val native_hostile_detection_available: Boolean,
    val strongbox_available: Boolean?,
    val secure_enclave_available: Boolean?,
    val play_integrity_available: Boolean?,
    val app_attest_available: Boolean?,
    val root_or_jailbreak_native: Boolean?,
    val debugger_native: Boolean?,
    val hooking_native: Boolean?,
    val adb_enabled_native: Boolean?,
    val developer_options_enabled_native: Boolean?
)
