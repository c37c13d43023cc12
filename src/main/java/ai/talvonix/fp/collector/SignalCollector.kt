/*
 * Gathers a one-shot snapshot of the device and app for a fingerprinting payload. collect reads
 * package, connectivity, battery, display, locale, memory, build and settings data, asks the
 * Frida, cloned-app and geo-spoof detectors for their results, and assembles everything into one
 * TransportSignals. The companion object holds helpers that turn raw readings into derived values:
 * the emulator verdict, coverage counts, warning flags, VPN score and tunnel interface list.
 * Identifiers are hashed inside collectIdentifiers, and its availability map feeds
 * buildWarningFlags, so identifiers must be collected before the warning flags are built.
 */
package ai.talvonix.fp.collector

import ai.talvonix.fp.model.ClonedAppSignals
import ai.talvonix.fp.model.FridaSignals
import ai.talvonix.fp.model.GeoSignals
import ai.talvonix.fp.model.IdentifierSignals
import ai.talvonix.fp.model.IntegritySignals
import ai.talvonix.fp.model.LocationProvider
import ai.talvonix.fp.model.LocationSnapshot
import ai.talvonix.fp.model.RuntimeSignals
import ai.talvonix.fp.model.SecuritySignals
import ai.talvonix.fp.model.SignalAttributeCoverage
import ai.talvonix.fp.model.SignalAttributeProvenance
import ai.talvonix.fp.model.StorageAnomaly
import ai.talvonix.fp.model.TransportSignals
import ai.talvonix.fp.model.VpnProxyAnalysis
import ai.talvonix.fp.model.VpnProxySignals

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Tasks

import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

/**
 * When both are given, locationOverride takes precedence over locationProvider. With neither, geo
 * detection receives a null provider.
 */
class SignalCollector(
    private val context: Context,
    private val locationProvider: LocationProvider? = null,
    private val locationOverride: LocationSnapshot? = null
) {
    /**
     * No state is kept between calls. getPackageInfo and the system service casts are not wrapped
     * in runCatching, so any exception they throw propagates to the caller.
     */
    @SuppressLint("MissingPermission")
    suspend fun collect(previousVisitorPresent: Boolean, installId: String? = null): TransportSignals {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val activeNetwork = cm.activeNetwork
        // Capabilities are queried only when ACCESS_NETWORK_STATE is granted. Without it,
        // networkCaps stays null, so is_connected reports false and network_type is null even on a
        // working connection.
        val hasNetworkStatePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
        val networkCaps = if (hasNetworkStatePermission && activeNetwork != null) {
            cm.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
        val hasNetwork = networkCaps != null
        val hasVpnTransport = networkCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // Tunnel detection reads interface names regardless of the permission check, so it still
        // produces evidence when networkCaps is null.
        val vpnTunnelInterfaces = detectVpnTunnelInterfaces(currentInterfaceNames())
        val networkType = networkCaps?.let {
            // The order of checks matters on multi-transport networks: a network with both Wi-Fi
            // and cellular transports reports WIFI. A network with none of these three transports
            // reports UNKNOWN.
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "UNKNOWN"
            }
        }
        // Values outside 0..100, such as an error sentinel from an unsupported property, become
        // null.
        val batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing. A missing intent or extra yields -1, which maps to UNKNOWN.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val batteryState = when (batteryStatus) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
            BatteryManager.BATTERY_STATUS_FULL -> "FULL"
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "UNPLUGGED"
            else -> "UNKNOWN"
        }
        val metrics = context.resources.displayMetrics
        // A zero or negative density falls back to 1, so the dp division cannot yield infinity or
        // NaN. For example, 1080 px at density 2.625 gives 411 dp.
        val density = metrics.density.takeIf { it > 0f } ?: 1f
        val screenWidthDp = (metrics.widthPixels / density).roundToInt()
        val screenHeightDp = (metrics.heightPixels / density).roundToInt()
        val pixelRatio = density.toDouble()
        val fontScale = context.resources.configuration.fontScale.toDouble()
        // The configuration locale is read according to the API level. Any failure or null tag
        // becomes an empty string, which the next line replaces with the JVM default locale.
        val appLocale = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]?.toLanguageTag()
            } else {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale?.toLanguageTag()
            }
        }.getOrNull().orEmpty()
        val locale = appLocale.ifBlank { Locale.getDefault().toLanguageTag() }
        val timezone = TimeZone.getDefault().id
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // If the service is missing or the call fails, memInfo keeps its zero totalMem, and
        // total_memory is reported as null.
        runCatching { activityManager?.getMemoryInfo(memInfo) }
        val ramTotal = memInfo.totalMem.takeIf { it > 0L }
        // The emulator verdict depends only on these Build strings. No other device probe is
        // involved.
        val runtimeEnvironment = analyzeRuntimeEnvironment(
            RuntimeEnvironmentInputs(
                fingerprint = Build.FINGERPRINT,
                model = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                device = Build.DEVICE,
                product = Build.PRODUCT,
                hardware = Build.HARDWARE
            )
        )

        // Only the test-keys build tag feeds root_or_jailbreak_native. A null TAGS counts as
        // false.
        val testKeysBuild = Build.TAGS?.contains("test-keys") == true
        val debuggerAttached = Debug.isDebuggerConnected()
        // Each toggle is true, false, or null when the setting cannot be read. Whether it is null
        // also drives the coverage counts further down.
        val adbEnabledFlag = readSystemToggle {
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED)
        }
        val developerOptionsEnabledFlag = readSystemToggle {
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
        }
        val fridaSignals = FridaDetector.detect()
        val clonedAppSignals = ClonedAppDetector.detect(context)
        // Wrapping the override in an anonymous provider lets GeoSpoofDetector consume a fixed
        // snapshot through the same interface as a live provider.
        val activeLocationProvider = when {
            locationOverride != null -> {
                Log.d("TalvonixFP.Collector", "location source: override")
                object : LocationProvider {
                    override suspend fun currentLocation(): LocationSnapshot? = locationOverride
                }
            }
            locationProvider != null -> {
                Log.d("TalvonixFP.Collector", "location source: configured provider")
                locationProvider
            }
            else -> {
                Log.d("TalvonixFP.Collector", "location source: none (no provider or override)")
                null
            }
        }
        val geoSignals = GeoSpoofDetector.detect(context, activeLocationProvider)
        val securitySignals = SecuritySignals(
            frida = fridaSignals,
            geo = geoSignals,
            cloned_app = clonedAppSignals
        )
        // Coverage depends only on whether the two toggles could be read, not on their values.
        val coverage = buildCoverage(adbEnabledFlag, developerOptionsEnabledFlag)
        val identifierSignals = collectIdentifiers(installId)
        // This must follow collectIdentifiers, because the warning flags read its availability
        // map.
        val warningFlags = buildWarningFlags(runtimeEnvironment, identifierSignals)

        return TransportSignals(
            os_name = "android",
            os_version = Build.VERSION.SDK_INT.toString(),
            device_model = Build.MODEL ?: "unknown",
            device_brand = Build.BRAND,
            device_type = "phone",
            app_version = packageInfo.versionName ?: "0",
            build_number = PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
            bundle_id = context.packageName,
            locale = locale,
            timezone = timezone,
            screen_width = screenWidthDp,
            screen_height = screenHeightDp,
            pixel_ratio = pixelRatio,
            font_scale = fontScale,
            network_type = networkType,
            is_connected = hasNetwork,
            platform_api_level = Build.VERSION.SDK_INT,
            supports_biometrics = true,
            total_memory = ramTotal,
            runtime = RuntimeSignals(
                execution_environment = runtimeEnvironment.executionEnvironment,
                is_real_device = !runtimeEnvironment.isEmulator
            ),
            integrity = IntegritySignals(
                native_signal_bridge_available = true,
                native_attestation_available = true,
                native_hostile_detection_available = true,
                strongbox_available = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The StrongBox feature constant exists from API 28. Older devices report null
                    // rather than false.
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
                } else {
                    null
                },
                secure_enclave_available = null,
                play_integrity_available = true,
                app_attest_available = false,
                root_or_jailbreak_native = testKeysBuild,
                debugger_native = debuggerAttached,
                hooking_native = fridaSignals.is_frida_detected,
                adb_enabled_native = adbEnabledFlag,
                developer_options_enabled_native = developerOptionsEnabledFlag
            ),
            storage_anomaly = StorageAnomaly(
                secure_store_available = true,
                install_id_present = true,
                previous_visitor_id_present = previousVisitorPresent,
                anomaly_flags = emptyList()
            ),
            vpnProxy = buildVpnProxySignals(hasVpnTransport, vpnTunnelInterfaces),
            attribute_provenance = SignalAttributeProvenance(
                coverage = coverage,
                warning_flags = warningFlags
            ),
            identifiers = identifierSignals,
            security_signals = securitySignals,
            battery_level = batteryLevel,
            battery_state = batteryState
        )
    }

    @SuppressLint("HardwareIds")
    private fun collectIdentifiers(installId: String?): IdentifierSignals {
        // linkedMapOf keeps insertion order, so the availability entries always appear as
        // install_guid, android_id, app_set_id, advertising_id.
        val availability = linkedMapOf<String, String>()
        val installGuid = hashIdentifier(installId)
        // A null, blank or placeholder installId all yield missing.
        availability["install_guid"] = if (installGuid != null) "available" else "missing"

        val androidIdRaw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val androidIdHash = hashIdentifier(androidIdRaw)
        // Unlike install_guid, a null hash here is labelled unavailable. That exact string is what
        // buildWarningFlags tests for.
        availability["android_id"] = if (androidIdHash != null) "available" else "unavailable"

        var appSetIdHash: String? = null
        var appSetScope: String? = null
        // Errors from the await are caught here, including Tasks.await refusing to run on the main
        // thread, so identifier collection never fails as a whole. The exception's simple class
        // name is recorded in the availability value.
        runCatching {
            // Blocks the calling thread until the App Set ID task completes
            val info = Tasks.await(AppSet.getClient(context).appSetIdInfo)
            appSetIdHash = hashIdentifier(info.id)
            appSetScope = when (info.scope) {
                AppSetIdInfo.SCOPE_APP -> "app"
                AppSetIdInfo.SCOPE_DEVELOPER -> "developer"
                else -> "unknown"
            }
        }.onSuccess {
            // Success with a blank or placeholder id counts as missing, not unavailable, so it
            // raises no warning flag.
            availability["app_set_id"] = if (appSetIdHash != null) "available" else "missing"
        }.onFailure { error ->
            availability["app_set_id"] = "unavailable:${error::class.java.simpleName}"
        }

        // The advertising ID is never read. Its presence fields below are always null.
        availability["advertising_id"] = "not_collected_policy"

        return IdentifierSignals(
            install_guid = installGuid,
            app_set_id = appSetIdHash,
            app_set_scope = appSetScope,
            android_id = androidIdHash,
            advertising_id_present = null,
            advertising_id_limited = null,
            availability = availability
        )
    }

    companion object {
        /**
         * The coverage counts are fixed baselines: 28 available + 3 unavailable + 1 error = 32
         * total. buildCoverage shifts at most two of them from unavailable to available.
         */
        private const val totalAttributes = 32
        private const val baseAvailableAttributes = 28
        private const val baseUnavailableAttributes = 3
        private const val baseErrorAttributes = 1
        private const val baseNativeFieldsAvailable = 28

        private val vpnInterfacePrefixes = listOf("tun", "tap", "ppp", "ipsec", "wg", "utun")
        private val genericEmulatorMarkers = listOf(
            "generic",
            "emulator",
            "simulator",
            "sdk_gphone",
            "google_sdk",
            "android sdk built for",
            "vbox86",
            "goldfish",
            "ranchu"
        )
        private val bluestacksMarkers = listOf("bluestacks", "bst")

        data class RuntimeEnvironmentInputs(
            val fingerprint: String?,
            val model: String?,
            val manufacturer: String?,
            val brand: String?,
            val device: String?,
            val product: String?,
            val hardware: String?
        )

        data class RuntimeEnvironmentResult(
            val isEmulator: Boolean,
            val executionEnvironment: String,
            val warningFlags: List<String>
        )

        /**
         * Any exception from the reader, such as a missing setting, yields null. Any nonzero value
         * counts as enabled.
         */
        internal fun readSystemToggle(readInt: () -> Int): Boolean? =
            runCatching { readInt() != 0 }.getOrNull()

        internal fun buildCoverage(
            adbEnabled: Boolean?,
            developerOptionsEnabled: Boolean?
        ): SignalAttributeCoverage {
            // Each readable system toggle moves one attribute from unavailable to available
            val additionalAvailable = listOf(adbEnabled, developerOptionsEnabled).count { it != null }
            // With both toggles readable this gives available 30, unavailable 1 and native 30.
            // With neither it gives 28, 3 and 28. Error and total stay at 1 and 32 in every case.
            val availableAttributes = baseAvailableAttributes + additionalAvailable
            val unavailableAttributes = (baseUnavailableAttributes - additionalAvailable).coerceAtLeast(0)
            return SignalAttributeCoverage(
                total = totalAttributes,
                available = availableAttributes,
                unavailable = unavailableAttributes,
                error = baseErrorAttributes,
                js_fields_available = 0,
                native_fields_available = baseNativeFieldsAvailable + additionalAvailable
            )
        }

        internal fun analyzeRuntimeEnvironment(inputs: RuntimeEnvironmentInputs): RuntimeEnvironmentResult {
            // Null fields are dropped, and the rest are trimmed and lowercased with a fixed locale
            // so matching does not depend on the device language.
            val normalizedFields = listOfNotNull(
                inputs.fingerprint,
                inputs.model,
                inputs.manufacturer,
                inputs.brand,
                inputs.device,
                inputs.product,
                inputs.hardware
            ).map { it.trim().lowercase(Locale.US) }

            val warningFlags = mutableListOf<String>()
            // Matching is by substring, and the BlueStacks markers are checked first: a field
            // containing both bst and generic yields only runtime_emulator_bluestacks. A model
            // such as sdk_gphone64_x86_64 matches only sdk_gphone and yields
            // runtime_emulator_detected.
            if (normalizedFields.any { value -> bluestacksMarkers.any(value::contains) }) {
                warningFlags += "runtime_emulator_bluestacks"
            } else if (normalizedFields.any { value -> genericEmulatorMarkers.any(value::contains) }) {
                warningFlags += "runtime_emulator_detected"
            }
            // At most one flag is ever added, so isEmulator is true exactly when any marker
            // matched.
            val isEmulator = warningFlags.isNotEmpty()

            return RuntimeEnvironmentResult(
                isEmulator = isEmulator,
                executionEnvironment = if (isEmulator) "emulator" else "standalone",
                warningFlags = warningFlags
            )
        }

        internal fun buildWarningFlags(
            runtimeEnvironment: RuntimeEnvironmentResult,
            identifiers: IdentifierSignals
        ): List<String> {
            val flags = mutableListOf<String>()
            // Runtime flags come first, then identifier flags. distinct removes repeats while
            // keeping first-seen order.
            flags += runtimeEnvironment.warningFlags
            if (identifiers.availability["android_id"] == "unavailable") {
                flags += "identifier_android_id_unavailable"
            }
            // The prefix match covers every unavailable:ExceptionName value, while missing does
            // not trigger the flag.
            if (identifiers.availability["app_set_id"]?.startsWith("unavailable") == true) {
                flags += "identifier_app_set_id_unavailable"
            }
            return flags.distinct()
        }

        internal fun buildVpnProxySignals(
            hasVpnTransport: Boolean,
            vpnTunnelInterfaces: List<String>
        ): VpnProxySignals {
            val analysisReasons = mutableListOf<String>()
            val analysisIndicators = mutableListOf<String>()
            if (hasVpnTransport) {
                analysisReasons += "active network exposes VPN transport"
                analysisIndicators += "transport_vpn"
            }
            if (vpnTunnelInterfaces.isNotEmpty()) {
                analysisReasons += "tunnel interface detected"
                analysisIndicators += vpnTunnelInterfaces.map { "iface:$it" }
            }
            val isVpn = hasVpnTransport || vpnTunnelInterfaces.isNotEmpty()
            // Transport and interface evidence together give 95, transport alone 80, interface
            // names alone 60, and neither 0. In the last case reasons and indicators stay empty.
            // For example, VPN transport plus tun0 gives 95 with indicators transport_vpn and
            // iface:tun0.
            val vpnScore = when {
                hasVpnTransport && vpnTunnelInterfaces.isNotEmpty() -> 95
                hasVpnTransport -> 80
                vpnTunnelInterfaces.isNotEmpty() -> 60
                else -> 0
            }

            return VpnProxySignals(
                analysis = VpnProxyAnalysis(
                    isVPN = isVpn,
                    vpnScore = vpnScore,
                    reasons = analysisReasons,
                    indicators = analysisIndicators
                )
            )
        }

        internal fun detectVpnTunnelInterfaces(interfaceNames: Iterable<String>): List<String> {
            // Names are trimmed, blanks are dropped and duplicates removed before matching, and
            // the result keeps each name's original case. A name matches if it contains vpn
            // anywhere or starts with one of the prefixes. For example, tun0 and wg0 match, while
            // wlan0 and rmnet_data0 do not.
            return interfaceNames
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .filter { interfaceName ->
                    val normalizedName = interfaceName.lowercase(Locale.US)
                    normalizedName.contains("vpn") ||
                        vpnInterfacePrefixes.any { prefix ->
                            normalizedName == prefix || normalizedName.startsWith(prefix)
                        }
                }
        }

        private fun currentInterfaceNames(): List<String> {
            // Any failure, or a null enumeration, yields an empty list, which simply means there
            // is no tunnel evidence.
            return runCatching {
                NetworkInterface.getNetworkInterfaces()
                    ?.toList()
                    ?.mapNotNull { networkInterface ->
                        networkInterface.name?.takeIf { it.isNotBlank() }
                    }
                    .orEmpty()
            }.getOrDefault(emptyList())
        }

        /**
         * Trimming and lowercasing before hashing make the hash stable across case and whitespace
         * differences in the same id.
         */
        private fun hashIdentifier(value: String?): String? {
            if (value == null) return null
            val normalized = value.trim().lowercase(Locale.US)
            // Placeholder values are not hashed
            if (normalized.isBlank() || normalized == "unknown" || normalized == "9774d56d682e549c") {
                return null
            }
            val bytes = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
            // Each byte becomes two hex digits, giving 64 characters. Only the first 32 are kept,
            // which is the leading 128 bits of the SHA-256 digest.
            return bytes.joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
