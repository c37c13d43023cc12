/*
 * Holds one optional reading for each automation, environment and tampering signal, in a form that
 * kotlinx.serialization can encode and decode.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so input that lacks a signal still decodes;
 * incognito and devtools are Boolean flags, while the others are Double values.
 */
@Serializable
data class AutomationSignalValues(
    /* ── Detection ——————————————————— */
    val headless: Double? = null,
    val automation: Double? = null,
    val framework_usage: Double? = null,
    val incognito: Boolean? = null,
    val devtools: Boolean? = null,

    /* ── User-agent / environment checks ——————————— */
    val user_agent_risk: Double? = null,
    val webgl_anomaly: Double? = null,
    val behavioral_anomaly: Double? = null,
    val environment_inconsistency: Double? = null,

    /* ── Tampering / emulation / IP risk ——————————— */
    val tampering_signals: Double? = null,
    val emulator_signals: Double? = null,
    val ip_risk: Double? = null,
)
