/*
 * Serializable record of when a collection started and finished, with its duration, all in
 * milliseconds.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class Timing(
    val collect_started_at_ms: Long,
    val collect_finished_at_ms: Long,
    val collection_time_ms: Long
)
