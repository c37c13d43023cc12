/*
 * Serializable snapshot of storage presence checks and anomaly flags; no field has a default, so
 * each must be supplied.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class StorageAnomaly(
    val secure_store_available: Boolean?,
    val install_id_present: Boolean,
    val previous_visitor_id_present: Boolean,
    val anomaly_flags: List<String>
)
