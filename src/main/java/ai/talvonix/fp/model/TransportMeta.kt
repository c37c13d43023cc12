/*
 * Serializable transport metadata: whether the payload is signed, the signature version, a nonce
 * and an ISO timestamp.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

/**
 * On decoding, an input without signature_version gets the default v1.
 */
@Serializable
data class TransportMeta(
    val payload_signed: Boolean,
    val signature_version: String = "v1",
    val nonce: String,
    val timestamp_iso: String
)
