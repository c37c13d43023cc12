/*
 * Exercises the SDK through the TalvonixFp facade the way an app does, inside Robolectric, with a
 * per-test MockWebServer that answers only when a test passes it to configure. TalvonixFp keeps
 * its settings in static state, so every test configures first, and tests that need a payload
 * often collect offline and then reconfigure with the server before sending. Responses are
 * enqueued before the call that consumes them. Recorded requests are read back in arrival order,
 * so a test must drain earlier requests before inspecting a later one.
 */
package ai.talvonix.fp

import ai.talvonix.fp.api.TalvonixFp
import ai.talvonix.fp.identity.IdentityEngine
import ai.talvonix.fp.internal.bench.BenchmarkScenarios
import ai.talvonix.fp.model.CollectResult
import ai.talvonix.fp.model.LocationProvider
import ai.talvonix.fp.model.LocationSnapshot
import ai.talvonix.fp.model.SchemaVersion
import ai.talvonix.fp.model.ScenarioOverrides
import ai.talvonix.fp.model.SendResult
import ai.talvonix.fp.model.TalvonixError
import ai.talvonix.fp.model.TalvonixFpConfig
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The jobs, through TalvonixFp as an app calls it, with MockWebServer as the collect backend. */
@RunWith(RobolectricTestRunner::class)
class TalvonixFpTest {
    /**
     * JUnit creates a test-class instance per test method, so each test gets its own bound server.
     */
    private val server = backend()

    @After
    fun stop() = server.shutdown()

    /**
     * Blocks on the suspend collect so tests can assert directly on the result.
     */
    private fun collect(overrides: ScenarioOverrides? = null, tags: Map<String, Any?>? = null, location: LocationSnapshot? = null) =
        runBlocking { TalvonixFp.collect(overrides, tags, location) }

    private fun ok(body: String = """{"request_id":"req-1"}""") = MockResponse().setResponseCode(200).setBody(body)

    /**
     * Waits up to 5 s for the next recorded request; the !! fails the test if none arrived.
     */
    private fun sentJson(): JsonObject = Json.parseToJsonElement(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).jsonObject

    @Test
    fun configureIsRequiredAndSettingsAreCheckedInOrder() {
        // Clears the static configured flag by reflection so the unconfigured check can be reached
        // after earlier tests configured the SDK.
        TalvonixFp::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, false)
        assertThrows(IllegalStateException::class.java) { collect() }

        // Checks run in a fixed order: a space-only URL counts as missing and is reported before
        // the empty keys, and each later configure fixes only the setting the previous check
        // reported.
        TalvonixFp.configure(RuntimeEnvironment.getApplication(), TalvonixFpConfig(collectUrl = " ", apiKey = "", signingKey = ""))
        assertThrows(TalvonixError.MissingCollectUrl::class.java) { collect() }
        configure { apiKey(""); signingKey("") }
        assertThrows(TalvonixError.MissingApiKey::class.java) { collect() }
        configure { signingKey("") }
        assertThrows(TalvonixError.MissingSigningKey::class.java) { collect() }
        configure()
        // A valid configuration is needed once to obtain a payload for the send check below.
        val payload = payloadOf(collect())
        configure { signingKey("") }
        // send repeats the signing-key check on its own, not only collect.
        assertThrows(TalvonixError.MissingSigningKey::class.java) { runBlocking { TalvonixFp.send(payload) } }
        configure { signingKey(""); payloadSigned(false) }
        // With signing turned off, an empty signing key is accepted; nothing is sent because no
        // server was given, so autoSend is off.
        assertFalse(collect().collection.sent)
    }

    @Test
    fun collectOnDeviceKeepsTheVisitor() {
        // With no server, autoSend is off, so status and backend stay null.
        configure()
        val first = collect()
        assertFalse(first.collection.autoSend)
        assertFalse(first.collection.sent)
        assertNull(first.collection.status)
        assertNull(first.backend)
        assertTrue(first.visitor_id.startsWith("vis_"))
        assertTrue(first.device_fingerprint_id.startsWith("fp_"))
        // Only the unavailable network costs points here, giving 95 instead of the 100 seen in
        // RulesTest's connected case.
        assertEquals(95, first.fingerprint_confidence.score)
        assertEquals(listOf("network unavailable"), first.fingerprint_confidence.reasons)
        // No cloud project number is configured, so attestation reports not_configured rather than
        // trying a request.
        assertEquals("not_configured", first.attestation!!.status)
        assertFalse(first.risk_hints.is_emulator)
        assertEquals(false, first.advanced_risk_hints!!.is_frida_detected)
        assertFalse(first.signals.storage_anomaly!!.previous_visitor_id_present)
        // On the main thread the App Set ID fails with the library's own error, never a missing class.
        val appSet = first.signals.identifiers!!.availability["app_set_id"]!!
        // The availability string doubles as the assertion message, so a failure shows the actual
        // value.
        assertTrue(appSet, appSet.startsWith("unavailable:") && "NoClassDefFound" !in appSet)
        assertTrue("identifier_app_set_id_unavailable" in first.warnings)
        assertTrue("attestation_play_integrity_not_configured" in first.warnings)

        val second = collect()
        assertEquals(first.visitor_id, second.visitor_id)
        assertEquals(first.device_fingerprint_id, second.device_fingerprint_id)
        // The second collect finds the stored visitor id, which flips this flag to true.
        assertTrue(second.signals.storage_anomaly!!.previous_visitor_id_present)
        // The normalized ids follow the signals' zone, not the zone the engine runs in.
        val elsewhere = listOf("Asia/Tokyo", "America/New_York").map {
            TimeZone.setDefault(TimeZone.getTimeZone(it))
            // Re-derives the visitor id from the first signals under two other default zones; both
            // must match the stored id.
            IdentityEngine.derive(first.signals, true, "").visitorId
        }
        // Passing null restores the JVM's default zone so later tests are unaffected.
        TimeZone.setDefault(null)
        assertEquals(listOf(first.visitor_id, first.visitor_id), elsewhere)
    }

    @Test
    fun collectSendsASignedPayloadAndMergesTheBackendHints() {
        configure(server)
        // The request id is nested under _meta, and the risk signal names are turned into backend
        // fields and hints.
        server.enqueue(ok("""{"_meta":{"request_id":"req-42"},"risk":{"risk_level":"high","signals":["frida_detected","residential_proxy_detected","secondary_verification_required"]},"network":{"is_tor":true}}"""))
        val result = collect()
        assertTrue(result.collection.sent)
        assertEquals("200", result.collection.status)
        assertEquals("req-42", result.backend!!.request_id)
        assertEquals("high", result.backend!!.risk_level)
        // The secondary_verification_required entry in the signals list sets this flag.
        assertEquals(true, result.backend!!.needs_secondary_verification)
        // Local detections win over the backend's; network hints come from the backend alone.
        assertEquals(false, result.advanced_risk_hints!!.is_frida_detected)
        assertEquals(true, result.advanced_risk_hints!!.is_tor_detected)
        // The residential-proxy hint comes from the backend's signal list, as the network hints
        // do.
        assertEquals(true, result.advanced_risk_hints!!.is_residential_proxy_detected)

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        val body = request.body.readUtf8()
        assertEquals(API_KEY, request.getHeader("X-API-Key"))
        // Recomputes the signature from the header timestamp and nonce over the exact body bytes;
        // any change to the body would break it.
        assertEquals(IdentityEngine.signV1(SIGNING_KEY, request.getHeader("X-Timestamp")!!, request.getHeader("X-Nonce")!!, body), request.getHeader("X-Signature"))
        val transport = Json.parseToJsonElement(body).jsonObject["transport"]!!.jsonObject
        // The header nonce must equal transport.nonce inside the signed body.
        assertEquals(request.getHeader("X-Nonce"), transport["nonce"]!!.jsonPrimitive.content)

        // A 400 is not retried, so this single response is enough and the collect reports the
        // formatted detail.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"detail":"bad payload"}"""))
        val failed = collect()
        assertFalse(failed.collection.sent)
        assertEquals("HTTP 400: bad payload", failed.collection.error)
        // With no backend answer, the Tor hint stays null instead of keeping the previous result's
        // value.
        assertNull(failed.advanced_risk_hints!!.is_tor_detected)

        configure(server) { signingKey(""); payloadSigned(false) }
        server.enqueue(ok())
        assertTrue(collect().collection.sent)
        // Discards the 400 request still queued from the failed collect, so the next takeRequest
        // returns the unsigned one.
        server.takeRequest(5, TimeUnit.SECONDS)
        val unsigned = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertNull(unsigned.getHeader("X-Signature"))
        // Unsigned payloads announce themselves with this header instead of sending a signature.
        assertEquals("false", unsigned.getHeader("X-Payload-Signed"))
    }

    @Test
    fun sendRetriesOnlyTheRetryableStatuses() = runBlocking {
        // Collects offline first, so the only requests the server counts are the sends.
        configure { maxRetries(2) }
        val payload = payloadOf(collect())
        configure(server) { maxRetries(2) }
        // 503 and 429 are retried; the 200 that follows makes three requests in all, each retry
        // waiting about baseRetryDelayMs.
        listOf(503, 429).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        server.enqueue(ok())
        val sent = TalvonixFp.send(payload)
        assertTrue(sent.sent)
        assertEquals("req-1", sent.request_id)
        assertEquals(3, server.requestCount)

        // 404 is not retried: the count rises by one, to 4, and the runs of spaces in the body
        // collapse in the error text.
        server.enqueue(MockResponse().setResponseCode(404).setBody("not   found"))
        val notFound = TalvonixFp.send(payload)
        assertEquals(404, notFound.status)
        assertEquals("HTTP 404: not found", notFound.error)
        assertEquals(4, server.requestCount)

        // With maxRetries 2, a 500 is tried 1 + 2 = 3 times, taking the count from 4 to 7; the
        // empty body leaves just the status.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
        val exhausted = TalvonixFp.send(payload)
        assertEquals("HTTP 500", exhausted.error)
        assertEquals(7, server.requestCount)
    }

    @Test
    fun anOverlappingSendIsRefused() = runBlocking {
        configure()
        val payload = payloadOf(collect())
        configure(server)
        // The 1 s header delay holds the first send open while the second is attempted.
        server.enqueue(ok().setHeadersDelay(1, TimeUnit.SECONDS))
        val first = CompletableFuture<SendResult>()
        TalvonixFp.sendAsync(payload, sendCallback(first))
        // Waiting for the recorded request shows that the first send is already in flight.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        // The overlapping send returns an error result at once rather than queuing or throwing.
        assertEquals("send_in_progress", TalvonixFp.send(payload).error)
        // The refused call does not disturb the send already in flight.
        assertTrue(first.get(10, TimeUnit.SECONDS).sent)
    }

    @Test
    fun resetIdentityRederivesTheIdsAndKeepsTheInstallId() = runBlocking {
        configure()
        val first = collect()
        TalvonixFp.resetIdentity()
        val afterReset = collect()
        // Reset removes the stored visitor id, so the stored-visitor flag is false again.
        assertFalse(afterReset.signals.storage_anomaly!!.previous_visitor_id_present)
        // Both ids are derived from the same signals, so they come out unchanged after the reset.
        assertEquals(first.visitor_id, afterReset.visitor_id)
        assertEquals(first.device_fingerprint_id, afterReset.device_fingerprint_id)
        assertEquals(first.signals.identifiers!!.install_guid, afterReset.signals.identifiers!!.install_guid)
        // The clearStorage override has the same effect on the flag as resetIdentity.
        assertFalse(collect(ScenarioOverrides(clearStorage = true)).signals.storage_anomaly!!.previous_visitor_id_present)
    }

    @Test
    fun asyncCallsAnswerThroughTheirCallbacks() {
        // No Play Store here: its service can't be bound, as on a device without Google Play.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(INTEGRITY_SERVICE)
        // A project number makes the SDK actually attempt attestation, which fails because the
        // service cannot be bound.
        configure { playIntegrityCloudProjectNumber(1234L) }
        // The callback is awaited by pumping the main looper until it answers.
        val result = awaitOnMainLooper<CollectResult> { TalvonixFp.collectAsync(null, collectCallback(it)) }
        val attestation = result.attestation!!
        assertEquals("error", attestation.status)
        assertEquals(-2, attestation.error_code)
        assertTrue(attestation.error_message!!.contains("Play Store"))
        // A request hash is still produced for a failed attempt, 64 characters long.
        assertEquals(64, attestation.request_hash!!.length)
        val appSet = result.signals.identifiers!!.availability["app_set_id"]!!
        assertTrue(appSet, appSet.startsWith("unavailable:") && "NoClassDefFound" !in appSet)
        assertTrue("identifier_app_set_id_unavailable" in result.warnings)

        configure(server)
        server.enqueue(ok())
        assertTrue(awaitOnMainLooper { TalvonixFp.sendAsync(payloadOf(result), sendCallback(it)) }.sent)
        configure { apiKey("") }
        // onError completes the future exceptionally, so future.get wraps the SDK error in an
        // ExecutionException.
        val error = assertThrows(ExecutionException::class.java) {
            awaitOnMainLooper<CollectResult> { TalvonixFp.collectAsync(null, mapOf("k" to 1), null, collectCallback(it)) }
        }
        assertTrue(error.cause is TalvonixError.MissingApiKey)
    }

    @Test
    fun attestationAvailabilityReportsTheConfig() {
        configure { playIntegrityCloudProjectNumber(77L) }
        val availability = TalvonixFp.attestationAvailability()
        assertEquals(true, availability["play_integrity_available"])
        assertEquals(true, availability["play_integrity_enabled"])
        assertEquals(true, availability["play_integrity_cloud_project_number_configured"])
        // Only the key's presence is checked, since StrongBox support depends on the host.
        assertTrue(availability.containsKey("strongbox_available"))
        configure { playIntegrityEnabled(false); playIntegrityCloudProjectNumber(0L) }
        assertEquals(false, TalvonixFp.attestationAvailability()["play_integrity_enabled"])
        // A project number of 0 counts as not configured.
        assertEquals(false, TalvonixFp.attestationAvailability()["play_integrity_cloud_project_number_configured"])
        val disabled = collect().attestation!!
        // Disabled attestation makes no request, so there is no request hash.
        assertEquals("disabled", disabled.status)
        assertNull(disabled.request_hash)
    }

    @Test
    fun locationOverrideAndProviderFeedGeoSpoofing() {
        configure()
        // With neither a location override nor a provider, geo is absent rather than empty.
        assertNull(collect().signals.security_signals!!.geo)
        val now = System.currentTimeMillis()
        // A mock-flagged fix is a strong indicator, even with 5 m accuracy and a fresh timestamp.
        val mock = collect(location = LocationSnapshot(48.8584, 2.2945, 5f, now, "gps", isMock = true)).signals.security_signals!!.geo!!
        assertTrue(mock.is_geo_spoofing_detected)
        assertEquals(listOf("mock_provider"), mock.strong_indicators)
        assertEquals(true, mock.is_mock)

        // The configured provider is used when collect gets no location argument.
        configure {
            locationProvider(object : LocationProvider {
                override suspend fun currentLocation() = LocationSnapshot(51.5007, -0.1246, 8f, now, "gps")
            })
        }
        val real = collect().signals.security_signals!!.geo!!
        assertFalse(real.is_geo_spoofing_detected)
        assertEquals(8f, real.accuracy_meters)
        // A fresh 8 m gps fix raises no weak indicators.
        assertEquals(emptyList<String>(), real.weak_indicators)
        // The coordinates go into the signals, never into the system log.
        assertTrue(ShadowLog.getLogs().none { "48.8584" in it.msg || "51.5007" in it.msg })
    }

    @Test
    fun deviceSecuritySignalsLandInTheSignals() {
        configure()
        val signals = collect().signals
        assertEquals(false, signals.security_signals!!.frida!!.is_frida_detected)
        assertEquals(false, signals.security_signals!!.cloned_app!!.is_cloned_app_detected)
        assertEquals("standalone", signals.runtime!!.execution_environment)
        assertEquals(false, signals.vpnProxy!!.analysis.isVPN)
        assertEquals(32, signals.attribute_provenance!!.coverage.total)
        // Android ID reads as unavailable in this environment, which the warning rules in
        // RulesTest treat as a flag.
        assertEquals("unavailable", signals.identifiers!!.availability["android_id"])
    }

    @Test
    fun scenarioOverridesForceTheStatesTheyName() {
        configure()
        val plain = collect()
        with(plain.risk_hints) {
            assertFalse(is_emulator || is_rooted || is_debugger_attached || is_vpn_detected || app_tamper_suspected || device_integrity_low)
        }
        // Each simulate flag forces the hint it names; hooking also lowers device integrity.
        val forced = collect(ScenarioOverrides(simulateEmulator = true, simulateRooted = true, simulateDebugger = true, simulateVPN = true, simulateHooking = true, simulateAttestationUnavailable = true))
        with(forced.risk_hints) {
            assertTrue(is_emulator && is_rooted && is_debugger_attached && is_vpn_detected && app_tamper_suspected && device_integrity_low)
        }
        assertEquals("emulator", forced.signals.runtime!!.execution_environment)
        assertEquals("unavailable", forced.attestation!!.status)
        // Forcing attestation unavailable also marks Play Integrity unavailable in the integrity
        // signals and adds a warning.
        assertEquals(false, forced.signals.integrity!!.play_integrity_available)
        assertTrue("attestation_play_integrity_unavailable" in forced.warnings)

        // Every named scenario from BenchmarkScenarios is collected once, keyed by name, so
        // lookups fail if a name is missing.
        val results = BenchmarkScenarios.all.associate { (name, overrides) -> name to collect(overrides) }
        assertTrue(results.getValue("emulator").risk_hints.is_emulator)
        assertTrue(results.getValue("rooted").risk_hints.is_rooted)
        assertTrue(results.getValue("vpn").risk_hints.is_vpn_detected)
        assertTrue(results.getValue("debugger").risk_hints.is_debugger_attached)
        assertEquals("unavailable", results.getValue("attestation_unavailable").attestation!!.status)
        assertFalse(results.getValue("storage_reset").signals.storage_anomaly!!.previous_visitor_id_present)
        assertTrue("offline mode active" in results.getValue("offline").fingerprint_confidence.reasons)
        // All three normalize modes are expected to run with VPN forced on, unlike the baseline.
        assertTrue(listOf("mode_normalized", "mode_balanced", "mode_strict").all { results.getValue(it).risk_hints.is_vpn_detected })
        assertFalse(results.getValue("baseline").risk_hints.is_vpn_detected)
    }

    @Test
    fun schemaVersionDecidesTheVNextFieldsAndTagsLandInMeta() {
        configure(server) { schemaVersion(SchemaVersion.MOBILE_VNEXT) }
        server.enqueue(ok())
        // Tags are copied into meta as tag.<key>.
        collect(tags = mapOf("campaign" to "spring", "step" to 2))
        val vNext = sentJson()
        assertEquals("mobile_vNext", vNext["schema_version"]!!.jsonPrimitive.content)
        assertNotNull(vNext["signals"]!!.jsonObject["attribute_provenance"])
        assertNotNull(vNext["attestation"])
        val meta = vNext["meta"]!!.jsonObject
        // toString on the element shows whether it is a JSON number: "32" here would be "\"32\""
        // if it were a string.
        assertEquals("32", meta["attribute_coverage"]!!.jsonObject["total"].toString())
        assertNotNull(meta["native_signal_parity"])
        assertEquals("spring", meta["tag.campaign"]!!.jsonPrimitive.content)
        // The integer tag keeps its number type in meta.
        assertEquals("2", meta["tag.step"].toString())

        // Without schemaVersion the default is mobile_v1_1, which omits the vNext fields.
        configure(server)
        server.enqueue(ok())
        collect()
        val v1 = sentJson()
        assertEquals("mobile_v1_1", v1["schema_version"]!!.jsonPrimitive.content)
        assertNull(v1["signals"]!!.jsonObject["attribute_provenance"])
        assertNull(v1["attestation"])
        assertNull(v1["meta"]!!.jsonObject["attribute_coverage"])
        assertNull(v1["meta"]!!.jsonObject["native_signal_parity"])
    }

    @Test
    fun debugLogsEachWarning() {
        configure()
        collect()
        // Nothing is logged under the tag unless debug is on.
        assertTrue(ShadowLog.getLogsForTag("TalvonixFp").isEmpty())
        configure { debug(true) }
        val warnings = collect().warnings
        val logged = ShadowLog.getLogsForTag("TalvonixFp")
        // Debug logs exactly one WARN entry per warning in the result.
        assertEquals(warnings.size, logged.size)
        assertTrue(logged.all { it.type == Log.WARN })
        assertTrue(logged.any { it.msg.contains("App Set ID was unavailable") })
    }
}
