/*
 * Serializable counts of signal attributes that were available, unavailable or errored, plus
 * available JS and native field counts.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class SignalAttributeCoverage(
    val total: Int,
    val available: Int,
    val unavailable: Int,
    val error: Int,
    val js_fields_available: Int,
    val native_fields_available: Int
)
