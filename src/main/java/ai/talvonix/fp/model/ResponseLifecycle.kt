package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * Lifecycle metadata: when the record was first and last seen.
 */
@Serializable
data class ResponseLifecycle(
    val first_seen: String? = null,
    val last_seen: String? = null,
)
