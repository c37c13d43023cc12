/*
 * Collects signals that a device's location may be spoofed. detect reads a snapshot from an
 * optional provider and checks the package manager for a fixed list of package names. It passes
 * both, with one clock reading, to analyze. analyze sorts its findings into strong and weak
 * indicators and sets detected only when a strong one exists. detect then copies that result and
 * the raw snapshot fields into GeoSignals. It returns null only when no provider is given; a
 * provider that returns null or throws still yields signals with package findings but no location
 * fields.
 */
package ai.talvonix.fp.collector

import ai.talvonix.fp.model.GeoSignals
import ai.talvonix.fp.model.LocationProvider
import ai.talvonix.fp.model.LocationSnapshot
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Detects location spoofing indicators on the device:
 *  - Android "mock provider" flag + installed spoofing packages + temporal anomalies.
 */
object GeoSpoofDetector {

    private const val TAG = "TalvonixFP.GeoSpoof"

    /**
     * Each name found installed adds only a weak indicator, so installed packages alone never set
     * detected.
     */
    private val knownSpoofingPackages = listOf(
        "com.lexa.fakegps",
        "com.rosteam.gpsemulator",
        "com.incorporateapps.fakegps.fre",
        "com.fakegps.mock",
    )

    suspend fun detect(context: Context, locationProvider: LocationProvider?): GeoSignals? {
        Log.d(TAG, "detect() called — provider=${if (locationProvider != null) "set" else "null"}")

        // Any exception from currentLocation but cancellation is treated the same as an absent
        // snapshot.
        val snapshot = runCatching {
            locationProvider?.currentLocation()
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

        // The snapshot can only be non-null when a provider exists, so this test amounts to "no
        // provider".
        if (snapshot == null && locationProvider == null) {
            Log.d(TAG, "detect() → no provider and no snapshot, skipping geo signals")
            return null
        }

        // Log the snapshot's fields, all but its coordinates, which stay out of the system log
        if (snapshot != null) {
            Log.d(TAG, "snapshot ok")
            Log.d(TAG, "snapshot — accuracy=${snapshot.accuracyMeters}m, provider='${snapshot.provider}'")
            Log.d(TAG, "snapshot — isMock=${snapshot.isMock}, timestampMs=${snapshot.timestampMs}")
            // This log uses its own clock reading, so the age shown can be negative or differ
            // slightly from the clamped age that analyze computes.
            Log.d(TAG, "snapshot — ageMs=${System.currentTimeMillis() - snapshot.timestampMs}ms")
        } else {
            Log.d(TAG, "snapshot is null (provider returned null or threw)")
        }

        // The time is taken once and handed to analyze, so analyze reads no clock and can be run
        // with a fixed time.
        val now = System.currentTimeMillis()
        val installedPkgs = findInstalledSpoofPackages(context.packageManager)
        val result = analyze(DetectionInputs(snapshot, now, installedPkgs))

        Log.d(TAG, "result — detected=${result.detected}, strong=${result.strongIndicators}, weak=${result.weakIndicators}, pkgs=${result.spoofingPackages}")

        return GeoSignals(
            is_geo_spoofing_detected = result.detected,
            latitude = snapshot?.latitude,
            longitude = snapshot?.longitude,
            accuracy_meters = snapshot?.accuracyMeters,
            timestamp_ms = snapshot?.timestampMs,
            provider = snapshot?.provider,
            is_mock = snapshot?.isMock,
            location_age_ms = result.locationAgeMs,
            strong_indicators = result.strongIndicators,
            weak_indicators = result.weakIndicators,
            spoofing_packages = result.spoofingPackages,
        )
    }

    /** Scoring logic over the collected inputs; splits findings into strong and weak indicators. */
    internal fun analyze(inputs: DetectionInputs): DetectionResult {
        val strong = mutableListOf<String>()
        val weak = mutableListOf<String>()

        val snapshot = inputs.snapshot
        // The clamp keeps the age from going negative when the timestamp is in the future: nowMs
        // 1000 and timestampMs 1500 give 0, not -500.
        val locationAgeMs = snapshot?.let { (inputs.nowMs - it.timestampMs).coerceAtLeast(0L) }

        // An isMock of null counts as not mocked here.
        val isMock = snapshot?.isMock == true
        Log.d(TAG, "check isMock=${snapshot?.isMock} → triggers_strong=$isMock")
        if (isMock) strong += "mock_provider"

        val nameContainsMock = snapshot?.provider?.contains("mock", ignoreCase = true) == true
        Log.d(TAG, "check provider='${snapshot?.provider}' → name_contains_mock=$nameContainsMock")
        if (nameContainsMock) weak += "provider_name_mock"

        val accuracy = snapshot?.accuracyMeters
        // The bound is strict: exactly 100 m is not flagged.
        val lowAccuracy = accuracy != null && accuracy > 100f
        Log.d(TAG, "check accuracy=${accuracy}m → low_accuracy=$lowAccuracy")
        if (lowAccuracy) weak += "low_accuracy"

        val isNetworkProvider = snapshot?.provider?.equals("network", ignoreCase = true) == true

        // At most one of the three network findings is added, strongest first. An accuracy of 15 m
        // with isMock false is strong. The same 15 m with isMock null only reaches the 50 m weak
        // case, since the strong case needs an explicit false. 80 m gives plain
        // "network_provider".
        val suspiciouslyAccurateNetwork =
            isNetworkProvider && accuracy != null && accuracy < 50f
        val impossibleAccuracy =
            isNetworkProvider && accuracy != null && accuracy < 20f && snapshot?.isMock == false
        Log.d(TAG, "check provider='${snapshot?.provider}' isNetwork=$isNetworkProvider, accuracy=${accuracy}m → network_high_acc=$suspiciouslyAccurateNetwork, impossible=$impossibleAccuracy")
        if (impossibleAccuracy) strong += "impossible_accuracy_network_provider"
        else if (suspiciouslyAccurateNetwork) weak += "network_provider_high_accuracy"
        else if (isNetworkProvider) weak += "network_provider"

        // Any provider older than 120000 ms is stale. Only network fixes aged 10000 to 120000 ms,
        // both ends inclusive, get the milder tag, so an age of exactly 120000 ms is moderate and
        // 120001 is stale.
        val stale = locationAgeMs != null && locationAgeMs > 120_000L
        val moderatelyStale = isNetworkProvider && locationAgeMs != null && locationAgeMs in 10_000L..120_000L
        Log.d(TAG, "check ageMs=$locationAgeMs → stale=$stale, network_stale=$moderatelyStale")
        if (stale) weak += "stale_location"
        else if (moderatelyStale) weak += "network_provider_stale_timestamp"

        Log.d(TAG, "check installedSpoofPackages=${inputs.installedSpoofPackages}")
        if (inputs.installedSpoofPackages.isNotEmpty()) {
            // Each package name is tagged with a prefix. Duplicates in the input stay duplicated
            // here, while spoofingPackages below is de-duplicated.
            weak += inputs.installedSpoofPackages.map { "spoofing_pkg:$it" }
        }

        // Weak indicators never affect detected, however many there are.
        return DetectionResult(
            detected = strong.isNotEmpty(),
            strongIndicators = strong,
            weakIndicators = weak,
            spoofingPackages = inputs.installedSpoofPackages.distinct(),
            locationAgeMs = locationAgeMs,
        )
    }

    /** Inputs to [analyze], collected by the caller. */
    internal data class DetectionInputs(
        val snapshot: LocationSnapshot?,
        val nowMs: Long,
        val installedSpoofPackages: List<String>,
    )

    internal data class DetectionResult(
        val detected: Boolean,
        val strongIndicators: List<String>,
        val weakIndicators: List<String>,
        val spoofingPackages: List<String>,
        val locationAgeMs: Long?,
    )

    /**
     * Any exception from getPackageInfo, such as the one thrown for an absent package, counts as
     * not installed.
     */
    private fun findInstalledSpoofPackages(pm: PackageManager): List<String> =
        knownSpoofingPackages.filter { pkg ->
            val found = runCatching {
                // On API 33 and later the PackageInfoFlags overload is used; older versions fall
                // back to the deprecated int-flags overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, 0)
                }
                true
            }.getOrDefault(false)
            Log.d(TAG, "spoof pkg check: $pkg → installed=$found")
            found
        }
}
