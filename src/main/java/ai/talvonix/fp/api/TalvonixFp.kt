/*
 * Gathers device signals, derives visitor and fingerprint ids plus risk hints, and requests
 * attestation. When autoSend is on, it also posts the result to the backend and folds the response
 * back in. configure must run first, because it sets the shared context, store and config that
 * every later call reads. collect flows from stored ids, to signal collection and test overrides,
 * to risk and identity derivation, to attestation, then persistence and an optional send. The
 * object-wide sending flag lets only one send run at a time, whether it starts from collect, send
 * or sendAsync.
 */
package ai.talvonix.fp.api

import ai.talvonix.fp.SdkMetadata
import ai.talvonix.fp.attestation.AttestationAvailability
import ai.talvonix.fp.attestation.DefaultAttestationProvider
import ai.talvonix.fp.collector.SignalCollector
import ai.talvonix.fp.identity.IdentityEngine
import ai.talvonix.fp.model.AdvancedRiskHints
import ai.talvonix.fp.model.BackendMeta
import ai.talvonix.fp.model.CollectRequestPayload
import ai.talvonix.fp.model.CollectResult
import ai.talvonix.fp.model.CollectionState
import ai.talvonix.fp.model.TalvonixError
import ai.talvonix.fp.model.TalvonixFpConfig
import ai.talvonix.fp.model.FingerprintConfidence
import ai.talvonix.fp.model.LocationSnapshot
import ai.talvonix.fp.model.RiskHints
import ai.talvonix.fp.model.RuntimeSignals
import ai.talvonix.fp.model.ScenarioOverrides
import ai.talvonix.fp.model.SdkInfo
import ai.talvonix.fp.model.SendResult
import ai.talvonix.fp.model.TransportSignals
import ai.talvonix.fp.network.NetworkClient
import ai.talvonix.fp.payload.PayloadBuilder
import ai.talvonix.fp.risk.AdvancedRiskHintsMerger
import ai.talvonix.fp.risk.RiskEngine
import ai.talvonix.fp.storage.SecureStore

import android.content.Context
import android.util.Log

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object TalvonixFp {
    private const val TAG = "TalvonixFp"
    /**
     * Shared by every caller; a send that finds it already set returns at once with error
     * send_in_progress instead of waiting.
     */
    private val sending = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later collectAsync and
     * sendAsync calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by configure; collect, send, resetIdentity and attestationAvailability throw
     * IllegalStateException while it is false.
     */
    private var configured = false
    private lateinit var appContext: Context
    @JvmStatic
    var config: TalvonixFpConfig = TalvonixFpConfig.Builder().build()
        private set
    private lateinit var store: SecureStore
    private val network = NetworkClient()

    @JvmStatic
    fun configure(context: Context, config: TalvonixFpConfig) {
        // Keeps the application context, not the caller's, so an Activity passed in is not
        // retained; calling configure again rebuilds the store and swaps the config.
        appContext = context.applicationContext
        store = SecureStore(appContext)
        this.config = config
        this.configured = true
    }

    @JvmStatic
    suspend fun collect(
        overrides: ScenarioOverrides? = null,
        tags: Map<String, Any?>? = null,
        locationOverride: LocationSnapshot? = null
    ): CollectResult {
        ensureConfigured()
        // Runs even with autoSend off, so a blank collectUrl or apiKey fails collect before any
        // signal is read.
        validateSecurityConfig()
        if (overrides?.clearStorage == true) {
            // Clears only visitor_id and device_fp_id; install_id survives, so the install id
            // stays the same while the visitor id is derived anew.
            resetIdentity()
        }

        val collectStart = System.currentTimeMillis()
        // Created once and persisted, so later calls reuse the same install id.
        val installId = store.getString("install_id") ?: UUID.randomUUID().toString().also {
            store.putString("install_id", it)
        }
        // A stored visitor id wins over the derived one below, which keeps it fixed across calls
        // until resetIdentity clears it.
        val existingVisitorId = store.getString("visitor_id")

        val attestationProvider = DefaultAttestationProvider()
        val attestationAvailability: AttestationAvailability = attestationProvider.availability(appContext).let {
            // The simulate flag clears only Play Integrity availability; StrongBox availability is
            // kept as measured.
            if (overrides?.simulateAttestationUnavailable == true) it.copy(playIntegrityAvailable = false) else it
        }

        val baseCollector = SignalCollector(appContext, config.locationProvider, locationOverride)
        // The first argument is true only when a non-blank visitor id is already stored.
        val baseSignals = baseCollector.collect(existingVisitorId.isNullOrBlank().not(), installId)
        // Collector warnings plus attestation warnings, deduplicated; the same list lands in
        // provenance and in the result's warnings.
        val warningFlags = buildWarningFlags(
            existing = baseSignals.attribute_provenance?.warning_flags.orEmpty(),
            attestationAvailability = attestationAvailability
        )
        // Real attestation availability is written into integrity first, then simulate runs, so
        // simulated flags win; a null integrity or provenance stays null.
        val signals = simulate(baseSignals.copy(
            integrity = baseSignals.integrity?.copy(
                strongbox_available = attestationAvailability.strongboxAvailable,
                play_integrity_available = attestationAvailability.playIntegrityAvailable
            ),
            attribute_provenance = baseSignals.attribute_provenance?.copy(warning_flags = warningFlags)
        ), overrides)
        logWarnings(warningFlags)

        // Risk, identity and confidence are all derived from the simulated signals, so overrides
        // show up in every score.
        val riskHints: RiskHints = RiskEngine.detectRiskHints(signals)
        val advancedRiskHints: AdvancedRiskHints = RiskEngine.detectAdvancedRiskHints(signals)
        val identity = IdentityEngine.derive(signals, config.normalizeMode, config.idSalt)
        val confidence: FingerprintConfidence = RiskEngine.computeConfidence(
            signals,
            riskHints,
            overrides?.offlineMode == true
        )

        val visitorId = existingVisitorId ?: identity.visitorId
        // Computed with the final visitor id, so a stored id, not the fresh derivation, is bound
        // into the hash together with collectStart.
        val requestHash = DefaultAttestationProvider.buildRequestHash(
            packageName = signals.bundle_id,
            visitorId = visitorId,
            deviceFingerprintId = identity.deviceFingerprintId,
            stableHash = identity.hashes.stable_hash_v2,
            timestampMs = collectStart
        )
        // A simulated unavailable Play Integrity ends at the preflight, with no token request.
        val attestation = if (overrides?.simulateAttestationUnavailable == true) {
            DefaultAttestationProvider.preflightAttestation(
                enabled = config.playIntegrityEnabled,
                available = false,
                configured = (config.playIntegrityCloudProjectNumber ?: 0L) > 0L,
                requestHash = requestHash
            )
        } else {
            attestationProvider.collectPlayIntegrityToken(
                context = appContext,
                enabled = config.playIntegrityEnabled,
                cloudProjectNumber = config.playIntegrityCloudProjectNumber,
                requestHash = requestHash
            )
        }

        // latency_ms here spans collection through attestation; with autoSend on, it is later
        // replaced by the send latency.
        var result = CollectResult(
            visitor_id = visitorId,
            device_fingerprint_id = identity.deviceFingerprintId,
            fingerprint_confidence = confidence,
            risk_hints = riskHints,
            signals = signals,
            attestation = attestation,
            advanced_risk_hints = advancedRiskHints,
            collection = CollectionState(
                autoSend = config.autoSend,
                sent = false,
                status = null,
                latency_ms = System.currentTimeMillis() - collectStart,
                error = null
            ),
            timestamp = System.currentTimeMillis(),
            sdk = SdkInfo(
                platform = SdkMetadata.PLATFORM,
                version = config.sdkVersion
            ),
            warnings = warningFlags
        )

        // The ids are stored before any send, so they persist even if the send fails; device_fp_id
        // is overwritten with each fresh derivation.
        store.putString("install_id", installId)
        store.putString("visitor_id", visitorId)
        store.putString("device_fp_id", identity.deviceFingerprintId)

        // With autoSend off, the result keeps sent = false, null status and no backend.
        if (!config.autoSend) return result

        // The payload embeds the result before sending, so its collection state still shows sent =
        // false.
        val payload = PayloadBuilder.build(config, result, identity.hashes, collectStart, System.currentTimeMillis(), tags = tags)
        // If another send is running, this returns sent = false with send_in_progress, and that
        // error lands in the result.
        val sendResult = send(payload)
        // Backend hints and enrichment are merged only when sent is true. backend is still filled
        // on failure, with status 0 when none came back, and each field falls back to the one
        // nested in response.
        result = result.copy(
            collection = result.collection.copy(
                sent = sendResult.sent,
                status = sendResult.status?.toString(),
                latency_ms = sendResult.latency_ms,
                error = sendResult.error
            ),
            advanced_risk_hints = AdvancedRiskHintsMerger.merge(
                local = result.advanced_risk_hints,
                backend = if (sendResult.sent) sendResult.advanced_risk_hints else null,
                enrichment = if (sendResult.sent) sendResult.network_enrichment else null
            ),
            backend = BackendMeta(
                request_id = sendResult.request_id,
                status = sendResult.status ?: 0,
                matched_on = sendResult.matched_on,
                needs_secondary_verification = sendResult.needs_secondary_verification,
                risk_level = sendResult.risk_level,
                bot_score = sendResult.bot_score,
                risk = sendResult.risk ?: sendResult.response?.risk,
                identity = sendResult.identity ?: sendResult.response?.identity,
                automation = sendResult.automation ?: sendResult.response?.automation,
                network = sendResult.network ?: sendResult.response?.network,
                attestation = sendResult.attestation ?: sendResult.response?.attestation,
                advanced_risk_hints = if (sendResult.sent) sendResult.advanced_risk_hints else null,
                network_enrichment = if (sendResult.sent) sendResult.network_enrichment else null,
                error = sendResult.error,
                response = sendResult.response
            )
        )
        return result
    }

    @JvmStatic
    suspend fun send(payload: CollectRequestPayload): SendResult {
        ensureConfigured()
        validateSecurityConfig()
        // Atomically claims the flag, so two concurrent sends cannot both pass.
        if (!sending.compareAndSet(false, true)) {
            return SendResult(
                sent = false,
                status = null,
                latency_ms = 0L,
                error = "send_in_progress"
            )
        }
        // finally clears the flag even when network.send throws, so a failure cannot block later
        // sends.
        return try {
            network.send(config, payload)
        } finally {
            sending.set(false)
        }
    }

    @JvmStatic
    suspend fun resetIdentity() {
        ensureConfigured()
        store.remove("visitor_id")
        store.remove("device_fp_id")
    }

    @JvmStatic
    fun collectAsync(overrides: ScenarioOverrides?, callback: CollectCallback) {
        collectAsync(overrides, null, null, callback)
    }

    @JvmStatic
    fun collectAsync(
        overrides: ScenarioOverrides?,
        tags: Map<String, Any?>?,
        locationOverride: LocationSnapshot?,
        callback: CollectCallback
    ) {
        // The callback runs on an IO worker thread; configuration and validation errors arrive
        // through onError, not as a throw to the caller.
        scope.launch {
            runCatching { collect(overrides, tags, locationOverride) }
                .onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onError(it) }
        }
    }

    @JvmStatic
    fun sendAsync(payload: CollectRequestPayload, callback: SendCallback) {
        scope.launch {
            // The send_in_progress case is delivered to onSuccess, since it is a returned result
            // and not an exception.
            runCatching { send(payload) }
                .onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onError(it) }
        }
    }

    @JvmStatic
    fun attestationAvailability(): Map<String, Any?> {
        // Only checks configure; unlike collect and send it does not require collectUrl or apiKey.
        ensureConfigured()
        val availability = DefaultAttestationProvider().availability(appContext)
        return mapOf(
            "play_integrity_available" to availability.playIntegrityAvailable,
            "strongbox_available" to availability.strongboxAvailable,
            "play_integrity_enabled" to config.playIntegrityEnabled,
            "play_integrity_cloud_project_number_configured" to ((config.playIntegrityCloudProjectNumber ?: 0L) > 0L)
        )
    }

    /**
     * Forces the states that the overrides' simulate flags name, in the fields the risk engine reads.
     */
    private fun simulate(signals: TransportSignals, overrides: ScenarioOverrides?): TransportSignals {
        // Each flag can only force a state on; a false flag keeps the collected value and never
        // clears it.
        if (overrides == null) return signals
        return signals.copy(
            runtime = if (overrides.simulateEmulator) {
                // Replaces the whole runtime object, so its other fields take whatever defaults
                // RuntimeSignals declares.
                RuntimeSignals(execution_environment = "emulator", is_real_device = false)
            } else {
                signals.runtime
            },
            integrity = signals.integrity?.let { integrity ->
                integrity.copy(
                    root_or_jailbreak_native = if (overrides.simulateRooted || overrides.simulateJailbreak) true else integrity.root_or_jailbreak_native,
                    debugger_native = if (overrides.simulateDebugger) true else integrity.debugger_native,
                    hooking_native = if (overrides.simulateHooking) true else integrity.hooking_native
                )
            },
            vpnProxy = if (overrides.simulateVPN) {
                signals.vpnProxy?.let { it.copy(analysis = it.analysis.copy(isVPN = true)) }
            } else {
                signals.vpnProxy
            }
        )
    }

    private fun ensureConfigured() {
        if (!configured) throw IllegalStateException("TalvonixFp.configure(context, config) must be called first")
    }

    private fun validateSecurityConfig() {
        // Checked in this order, so with both collectUrl and apiKey blank, MissingCollectUrl is
        // the one thrown.
        if (config.collectUrl.isBlank()) throw TalvonixError.MissingCollectUrl()
        if (config.apiKey.isBlank()) throw TalvonixError.MissingApiKey()
        if (config.payloadSigned && config.signingKey.isBlank()) throw TalvonixError.MissingSigningKey()
    }

    private fun buildWarningFlags(
        existing: List<String>,
        attestationAvailability: AttestationAvailability
    ): List<String> {
        // For example, with Play Integrity enabled, unavailable and a null project number, both
        // attestation flags are appended after the existing ones. distinct keeps the first
        // occurrence of each flag, in order.
        val flags = existing.toMutableList()
        if (config.playIntegrityEnabled && !attestationAvailability.playIntegrityAvailable) {
            flags.add("attestation_play_integrity_unavailable")
        }
        if (config.playIntegrityEnabled && (config.playIntegrityCloudProjectNumber ?: 0L) <= 0L) {
            flags.add("attestation_play_integrity_not_configured")
        }
        return flags.distinct()
    }

    private fun logWarnings(warningFlags: List<String>) {
        // Logs only in debug mode, so release builds stay silent.
        if (!config.debug || warningFlags.isEmpty()) return
        warningFlags.forEach { warning ->
            Log.w(TAG, "collect() warning: ${warningMessage(warning)}")
        }
    }

    /**
     * Unknown codes are logged as the raw code string.
     */
    private fun warningMessage(code: String): String = when (code) {
        "runtime_emulator_detected" -> "Emulator-like runtime detected; device-only signals may be limited or synthetic."
        "runtime_emulator_bluestacks" -> "BlueStacks emulator detected; device-only signals may be limited or synthetic."
        "identifier_app_set_id_unavailable" -> "App Set ID was unavailable, usually because Google Play services are missing or restricted."
        "identifier_android_id_unavailable" -> "ANDROID_ID was not readable, so the SDK fell back to other identifiers."
        "attestation_play_integrity_unavailable" -> "Play Integrity is enabled in config but unavailable in the current runtime."
        "attestation_play_integrity_not_configured" -> "Play Integrity is enabled but no cloud project number is configured."
        else -> code
    }
}
