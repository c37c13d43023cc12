/*
 * Assembles the mobile collect request from a collection result, precomputed hashes and the SDK
 * config. build clamps the timing window first, then maps the configured schema version to its
 * wire name. That name decides whether the vNext-only extras are sent: attribute provenance inside
 * signals, attestation, and the attribute_coverage and native_signal_parity meta entries. The meta
 * map starts with fixed page fields, gains the caller's tags and then the vNext entries. The
 * object holds no state, so each call stands alone.
 */
package ai.talvonix.fp.payload

import ai.talvonix.fp.model.BuildContext
import ai.talvonix.fp.model.CollectRequestPayload
import ai.talvonix.fp.model.CollectResult
import ai.talvonix.fp.model.TalvonixFpConfig
import ai.talvonix.fp.model.Hashes
import ai.talvonix.fp.model.SchemaVersion
import ai.talvonix.fp.model.Timing
import ai.talvonix.fp.model.TransportMeta
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PayloadBuilder {
    /**
     * Each call that leaves nonce at its default draws a fresh random UUID string; tags may be
     * null or empty and then add nothing to meta.
     */
    fun build(
        config: TalvonixFpConfig,
        result: CollectResult,
        hashes: Hashes,
        collectStartedAtMs: Long,
        collectFinishedAtMs: Long,
        nonce: String = UUID.randomUUID().toString(),
        tags: Map<String, Any?>? = null
    ): CollectRequestPayload {
        // Handles a finish time at or before the start: start 1000 with finish 990 gives finished
        // 1001, while start 1000 with finish 1500 keeps 1500.
        val finished = maxOf(collectFinishedAtMs, collectStartedAtMs + 1L)
        // Because finished is at least start + 1, collection_time_ms is always at least 1.
        val timing = Timing(
            collect_started_at_ms = collectStartedAtMs,
            collect_finished_at_ms = finished,
            collection_time_ms = maxOf(1L, finished - collectStartedAtMs)
        )

        // The when has no else branch, so it must cover every SchemaVersion value; adding a value
        // fails to compile until it gets a wire name here.
        val schema = when (config.schemaVersion) {
            SchemaVersion.MOBILE_V1_1 -> "mobile_v1_1"
            SchemaVersion.MOBILE_VNEXT -> "mobile_vNext"
            SchemaVersion.LEGACY -> "legacy"
        }

        // Only vNext sends the signals unchanged; other schemas drop the vNext-only field.
        val requestSignals = when (schema) {
            "mobile_vNext" -> result.signals
            else -> result.signals.copy(attribute_provenance = null)
        }

        // The clamped finished time feeds meta's timestamp, the payload's timestamp and
        // timestamp_iso, so all three agree. Insertion order is kept.
        val meta = linkedMapOf<String, JsonElement>(
            "pageUrl" to JsonPrimitive("app://mobile"),
            "pageTitle" to JsonPrimitive("Mobile"),
            "referrer" to JsonPrimitive(""),
            "timestamp" to JsonPrimitive(finished),
            "sdkVersion" to JsonPrimitive(result.sdk.version),
            "sdkSource" to JsonPrimitive(result.sdk.source)
        )
        // Every tag key gets the tag. prefix, so tags cannot overwrite the fixed page keys.
        // Booleans, numbers and strings keep their JSON type, and anything else becomes its
        // toString text, so a null value is sent as the string null.
        tags?.forEach { (key, value) ->
            meta["tag.$key"] = when (value) {
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        }
        // These entries are written after the tags, so they come last in the map's insertion
        // order.
        if (schema == "mobile_vNext") {
            // attribute_coverage is added only when both provenance and its coverage are present,
            // whereas native_signal_parity below is added to every vNext payload.
            result.signals.attribute_provenance?.coverage?.let { coverage ->
                meta["attribute_coverage"] = JsonObject(
                    mapOf(
                        "total" to JsonPrimitive(coverage.total),
                        "available" to JsonPrimitive(coverage.available),
                        "unavailable" to JsonPrimitive(coverage.unavailable),
                        "error" to JsonPrimitive(coverage.error),
                        "js_fields_available" to JsonPrimitive(coverage.js_fields_available),
                        "native_fields_available" to JsonPrimitive(coverage.native_fields_available)
                    )
                )
            }
            // A fixed table that labels each listed signal key with where it is available; it does
            // not depend on the result.
            meta["native_signal_parity"] = JsonObject(
                mapOf(
                    "integrity.play_integrity_available" to JsonPrimitive("android_only"),
                    "integrity.app_attest_available" to JsonPrimitive("ios_only"),
                    "integrity.native_signal_bridge_available" to JsonPrimitive("both"),
                    "integrity.native_attestation_available" to JsonPrimitive("both"),
                    "integrity.native_hostile_detection_available" to JsonPrimitive("both"),
                    "integrity.adb_enabled_native" to JsonPrimitive("android_only"),
                    "integrity.developer_options_enabled_native" to JsonPrimitive("android_only"),
                    "hardware.os_build_fingerprint" to JsonPrimitive("both"),
                    "runtime.execution_environment" to JsonPrimitive("both"),
                    "native.collectAdvancedSignals" to JsonPrimitive("expo_go_unavailable")
                )
            )
        }

        // is_dev_build is true only when appVariant is exactly "debug". Attestation is sent only
        // under vNext.
        return CollectRequestPayload(
            schema_version = schema,
            channel = "mobile",
            identity_scope = "device_linked",
            visitor_id = result.visitor_id,
            device_fingerprint_id = result.device_fingerprint_id,
            timestamp = finished,
            sdk = result.sdk,
            timing = timing,
            hashes = hashes,
            build_context = BuildContext(
                is_dev_build = config.appVariant == "debug",
                is_debugger_attached_runtime = result.risk_hints.is_debugger_attached,
                app_variant = config.appVariant
            ),
            transport = TransportMeta(
                payload_signed = config.payloadSigned,
                signature_version = "v1",
                nonce = nonce,
                timestamp_iso = Instant.ofEpochMilli(finished).toString()
            ),
            signals = requestSignals,
            attestation = if (schema == "mobile_vNext") result.attestation else null,
            risk_hints = result.risk_hints,
            collection = result.collection,
            meta = meta
        )
    }
}
