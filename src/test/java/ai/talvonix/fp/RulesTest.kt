/*
 * Checks the pure decision functions behind collection, with no backend or device state involved.
 * These are the Frida, cloned-app and geo-spoof detectors, SignalCollector's runtime, VPN,
 * coverage and warning builders, RiskEngine's hints and confidence, the advanced-hints merge, and
 * NetworkClient's error text. Each test wraps its detector in a local helper whose defaults are
 * empty, so only the inputs under test vary. The expected lists fix both which indicators fire and
 * the order they appear in.
 */
package ai.talvonix.fp

import ai.talvonix.fp.collector.ClonedAppDetector
import ai.talvonix.fp.collector.FridaDetector
import ai.talvonix.fp.collector.GeoSpoofDetector
import ai.talvonix.fp.collector.SignalCollector
import ai.talvonix.fp.model.AdvancedRiskHints
import ai.talvonix.fp.model.IdentifierSignals
import ai.talvonix.fp.model.IntegritySignals
import ai.talvonix.fp.model.LocationSnapshot
import ai.talvonix.fp.model.NetworkEnrichment
import ai.talvonix.fp.model.TransportSignals
import ai.talvonix.fp.network.NetworkClient
import ai.talvonix.fp.risk.AdvancedRiskHintsMerger
import ai.talvonix.fp.risk.RiskEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: detectors, risk, merge and error text. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun fridaNeedsOneStrongOrTwoMediumIndicators() {
        // Empty maps, threads and ports by default, so every assertion isolates one or two inputs.
        fun analyze(maps: String = "", threads: List<String> = emptyList(), ports: List<Int> = emptyList()) =
            FridaDetector.analyze(FridaDetector.DetectionInputs(maps, threads, ports))
        // The path spells FRIDA in upper case yet yields maps:frida, so the maps match ignores
        // case.
        assertEquals(listOf("maps:frida"), analyze(maps = "7f00 /data/local/tmp/FRIDA-agent.so").strongIndicators)
        // A single maps hit is enough to detect.
        assertTrue(analyze(maps = "libxposed_art.so").detected)
        // One medium thread indicator on its own stays below the two-medium bar.
        assertFalse(analyze(threads = listOf("gum-js-loop")).detected)
        // Port 27042 listed twice still counts once, so duplicates cannot make up the second
        // medium indicator.
        assertFalse(analyze(ports = listOf(27042, 27042)).detected)
        // A thread indicator plus a port indicator are two distinct mediums, which detects.
        assertTrue(analyze(threads = listOf("gum-js-loop"), ports = listOf(27042)).detected)
        // Both spellings are reported as separate entries in input order, and the plain name main
        // is not matched.
        assertEquals(listOf("thread:Gmain", "thread:gmain"), analyze(threads = listOf("Gmain", "gmain", "main")).mediumIndicators)
    }

    @Test
    fun clonedAppRules() {
        // The second list passed to DetectionInputs is always empty in these cases.
        fun analyze(
            known: List<String> = emptyList(),
            medium: List<String> = emptyList(),
            samsung: List<String> = emptyList(),
            profile: List<String> = emptyList(),
            maker: String? = null,
        ) = ClonedAppDetector.analyze(ClonedAppDetector.DetectionInputs(known, emptyList(), medium, samsung, profile, maker))
        // A known clone package detects without any other evidence.
        assertTrue(analyze(known = listOf("com.parallel.space")).detected)
        // One medium reason is not enough; the next line shows that two are.
        assertFalse(analyze(medium = listOf("process_name_mismatch")).detected)
        assertTrue(analyze(medium = listOf("process_name_mismatch", "process_container_marker")).detected)
        // A container package alone does not detect; it needs the managed-profile signal that
        // follows.
        assertFalse(analyze(samsung = listOf("com.samsung.knox.securefolder")).detected)
        val secureFolder = analyze(samsung = listOf("com.samsung.knox.securefolder"), profile = listOf("managed_profile_user"))
        // The profile reason comes first, followed by the package reason carrying the package
        // name.
        assertEquals(listOf("samsung_secure_folder_profile", "samsung_container_pkg:com.samsung.knox.securefolder"), secureFolder.reasons)
        // The maker string is trimmed before matching, so the padded value still produces the OEM
        // profile reason.
        assertEquals(listOf("oem_separated_profile_xiaomi"), analyze(profile = listOf("non_primary_android_user"), maker = " Xiaomi ").reasons)
        // A maker with extra words does not match, so the non-primary user alone does not detect.
        assertFalse(analyze(profile = listOf("non_primary_android_user"), maker = "Xiaomi Inc").detected)
    }

    @Test
    fun geoSpoofingOnlyStrongIndicatorsDetect() {
        // A fixed clock makes every location age exact: fix(..., ageMs) stamps the snapshot at now
        // - ageMs.
        val now = 1_000_000L
        fun analyze(snapshot: LocationSnapshot?, packages: List<String> = emptyList()) =
            GeoSpoofDetector.analyze(GeoSpoofDetector.DetectionInputs(snapshot, now, packages))
        fun fix(accuracy: Float?, provider: String?, ageMs: Long = 0L) = LocationSnapshot(1.0, 2.0, accuracy, now - ageMs, provider)

        // 10 m accuracy from the network provider is the only strong indicator in this test and
        // the only case here that detects.
        val impossible = analyze(fix(10f, "network"))
        assertTrue(impossible.detected)
        assertEquals(listOf("impossible_accuracy_network_provider"), impossible.strongIndicators)
        // At 30 m the network provider drops to a weak high-accuracy hint, and at 60 m (next line)
        // to plain network_provider.
        assertEquals(listOf("network_provider_high_accuracy"), analyze(fix(30f, "network")).weakIndicators)
        // An age of exactly 120_000 ms already counts as stale for a network fix.
        assertEquals(listOf("network_provider", "network_provider_stale_timestamp"), analyze(fix(60f, "network", 120_000L)).weakIndicators)
        // 100.5 m crosses the low-accuracy bound that the 100 m fix on the next line does not, and
        // 120_001 ms marks a gps fix stale.
        assertEquals(listOf("low_accuracy", "stale_location"), analyze(fix(100.5f, "gps", 120_001L)).weakIndicators)
        assertEquals(emptyList<String>(), analyze(fix(100f, "gps")).weakIndicators)
        // A provider name containing Mock gives only a weak indicator, even at 5 m.
        assertEquals(listOf("provider_name_mock"), analyze(fix(5f, "MockProvider")).weakIndicators)
        // A negative age puts the timestamp 5 s in the future; the reported age is clamped to 0.
        assertEquals(0L, analyze(fix(5f, "gps", -5_000L)).locationAgeMs)
        // With no snapshot, a spoofing package is only a weak indicator, and the age is null
        // rather than 0.
        val packages = analyze(null, listOf("com.lexa.fakegps"))
        assertFalse(packages.detected)
        assertEquals(listOf("spoofing_pkg:com.lexa.fakegps"), packages.weakIndicators)
        assertNull(packages.locationAgeMs)
    }

    @Test
    fun runtimeVpnCoverageAndWarningRules() {
        // Only the first two inputs are taken from the vararg; the other five are null, so
        // runtime("emulator", null) still passes two values.
        fun runtime(vararg fields: String?) = SignalCollector.analyzeRuntimeEnvironment(
            SignalCollector.Companion.RuntimeEnvironmentInputs(fields[0], fields[1], null, null, null, null, null)
        )
        // An emulator name inside the first field is enough for the emulator warning flag.
        assertEquals(listOf("runtime_emulator_bluestacks"), runtime("generic/BlueStacks", "x").warningFlags)
        // The second field alone can mark the environment as emulator.
        assertEquals("emulator", runtime(null, "sdk_gphone64").executionEnvironment)
        assertFalse(runtime("google/panther/panther", "Pixel 7").isEmulator)

        // Names are trimmed, blanks and non-tunnel names such as wlan0 are dropped, and duplicates
        // are removed, keeping first-seen order; my-vpn is kept by its name.
        assertEquals(listOf("tun0", "wg0", "my-vpn"), SignalCollector.detectVpnTunnelInterfaces(listOf("tun0", " tun0 ", "wlan0", "wg0", "", "my-vpn")))
        // A VPN transport with a tunnel interface scores 95; the transport alone scores 80.
        assertEquals(95, SignalCollector.buildVpnProxySignals(true, listOf("tun0")).analysis.vpnScore)
        assertEquals(80, SignalCollector.buildVpnProxySignals(true, emptyList()).analysis.vpnScore)
        // A tunnel interface without the VPN transport still sets isVPN and records iface:tun0.
        val tunnel = SignalCollector.buildVpnProxySignals(false, listOf("tun0")).analysis
        assertTrue(tunnel.isVPN)
        assertEquals(listOf("iface:tun0"), tunnel.indicators)
        assertFalse(SignalCollector.buildVpnProxySignals(false, emptyList()).analysis.isVPN)

        // (false, true) gives 30 available, 1 unavailable and 30 native fields; (null, false)
        // moves one field over to 29 and 2.
        val both = SignalCollector.buildCoverage(false, true)
        assertEquals(listOf(30, 1, 30), listOf(both.available, both.unavailable, both.native_fields_available))
        assertEquals(listOf(29, 2), SignalCollector.buildCoverage(null, false).let { listOf(it.available, it.unavailable) })
        // A SecurityException from the reader yields null instead of propagating.
        assertNull(SignalCollector.readSystemToggle { throw SecurityException() })
        // The value 2 reads as true, so the toggle is not limited to exactly 1.
        assertEquals(true, SignalCollector.readSystemToggle { 2 })

        val flags = SignalCollector.buildWarningFlags(
            runtime("emulator", null),
            IdentifierSignals(availability = mapOf("android_id" to "unavailable", "app_set_id" to "unavailable:ApiException"))
        )
        // The runtime flag comes first, then one flag per identifier whose availability starts
        // with unavailable, including the ApiException-suffixed one.
        assertEquals(listOf("runtime_emulator_detected", "identifier_android_id_unavailable", "identifier_app_set_id_unavailable"), flags)
        // missing is not treated as unavailable, and runtime "x" raises no flag.
        assertEquals(emptyList<String>(), SignalCollector.buildWarningFlags(runtime("x", null), IdentifierSignals(availability = mapOf("app_set_id" to "missing"))))
    }

    @Test
    fun riskHintsAndConfidenceReasons() {
        // A connected device with full integrity values is the 100-point baseline.
        val healthy = signals(connected = true)
        val hints = RiskEngine.detectRiskHints(healthy)
        assertFalse(hints.device_integrity_low)
        val confidence = RiskEngine.computeConfidence(healthy, hints, offlineMode = false)
        assertEquals(100, confidence.score)
        assertEquals(listOf("signals healthy"), confidence.reasons)

        // Not connected, blank model, no API level and the hooking flag set.
        val hooked = signals(connected = false, model = "", apiLevel = null, hooking = true)
        val hookedHints = RiskEngine.detectRiskHints(hooked)
        // Hooking alone raises both tamper and low integrity but not root.
        assertTrue(hookedHints.app_tamper_suspected && hookedHints.device_integrity_low)
        assertFalse(hookedHints.is_rooted)
        val low = RiskEngine.computeConfidence(hooked, hookedHints, offlineMode = true)
        assertEquals(55, low.score)
        // The reasons come in a fixed order: integrity, then offline mode, then network.
        assertEquals(listOf("integrity risk detected", "offline mode active", "network unavailable"), low.reasons)
        // Offline mode alone cuts the freshness component to 10 even on healthy signals.
        assertEquals(10, RiskEngine.computeConfidence(healthy, hints, offlineMode = true).components.freshness)
    }

    @Test
    fun mergeKeepsLocalDetectionsAndBackendNetworkHints() {
        val backend = AdvancedRiskHints(is_frida_detected = true, is_cloned_app_detected = true, is_tor_detected = true, is_ip_blocklisted = false)
        // With no local and no backend hints the merge returns null, whatever the enrichment says.
        assertNull(AdvancedRiskHintsMerger.merge(null, null, NetworkEnrichment(provider_status = "ok")))
        // Local false beats backend true for Frida; fields the local hints leave null are filled
        // from the backend.
        val merged = AdvancedRiskHintsMerger.merge(AdvancedRiskHints(is_frida_detected = false), backend, null)!!
        assertEquals(false, merged.is_frida_detected)
        assertEquals(true, merged.is_cloned_app_detected)
        assertEquals(true, merged.is_tor_detected)
        assertEquals(false, merged.is_ip_blocklisted)
        // provider_status unavailable blanks the network hints (Tor, blocklist) to null, while
        // device hints still come from the backend.
        val blanked = AdvancedRiskHintsMerger.merge(null, backend, NetworkEnrichment(provider_status = "unavailable"))!!
        assertEquals(true, blanked.is_frida_detected)
        assertNull(blanked.is_tor_detected)
        assertNull(blanked.is_ip_blocklisted)
    }

    @Test
    fun errorTextComesFromDetailErrorOrTheRawBody() {
        // detail is preferred over error when both exist.
        assertEquals("HTTP 401: bad key", NetworkClient.formatError(401, """{"detail":"bad key","error":"other"}"""))
        assertEquals("HTTP 403: forbidden", NetworkClient.formatError(403, """{"error":"forbidden"}"""))
        // A blank body leaves only the status.
        assertEquals("HTTP 500", NetworkClient.formatError(500, "  "))
        // A body that is not a JSON object comes back as it is.
        assertEquals("[1, 2]", NetworkClient.extractErrorDetail("[1, 2]"))
        // A non-string detail makes the whole raw body the detail.
        assertEquals("{\"detail\":{\"a\":1}}", NetworkClient.extractErrorDetail("{\"detail\":{\"a\":1}}"))
        // Long bodies are cut to 240 characters.
        assertEquals(240, NetworkClient.extractErrorDetail("x".repeat(300))!!.length)
    }

    /**
     * The tenth positional IntegritySignals argument carries the hooking flag; the first three are
     * true for a healthy device.
     */
    private fun signals(connected: Boolean, model: String = "Pixel", apiLevel: Int? = 35, hooking: Boolean = false) = TransportSignals(
        os_name = "android", os_version = "35", device_model = model, device_brand = "google", device_type = "phone",
        app_version = "1", build_number = "1", bundle_id = "com.app", locale = "en-US", timezone = "UTC",
        network_type = null, is_connected = connected, platform_api_level = apiLevel, supports_biometrics = true,
        integrity = IntegritySignals(true, true, true, null, null, null, null, false, false, hooking, null, null),
    )
}
