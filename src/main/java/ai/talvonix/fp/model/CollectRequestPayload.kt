/*
 * Defines the serializable body of a collect request, which groups device identifiers, a
 * timestamp, nested SDK, timing, hash, transport and risk sections, and free-form metadata into
 * one JSON object.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only channel, identity_scope and attestation have defaults; visitor_id is nullable but has no
 * default, so callers must pass it explicitly, even as null, and decoding expects the key to be
 * present.
 */
@Serializable
data class CollectRequestPayload(
    val schema_version: String,
    val channel: String = "mobile",
    val identity_scope: String = "device_linked",
    val visitor_id: String?,
    val device_fingerprint_id: String,
    val timestamp: Long,
    val sdk: SdkInfo,
    val timing: Timing,
    val hashes: Hashes,
    val build_context: BuildContext,
    val transport: TransportMeta,
    val signals: TransportSignals,
    val attestation: PlayIntegrityAttestation? = null,
    val risk_hints: RiskHints,
    val collection: CollectionState,
    val meta: Map<String, JsonElement>
)
