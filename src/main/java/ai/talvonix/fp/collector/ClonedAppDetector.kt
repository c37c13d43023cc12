/*
 * Gathers evidence that the app is running inside a cloned, virtualized or separated environment,
 * and decides whether to flag it. detect reads runtime facts from the Context: app and storage
 * paths, probes for installed packages, the process name, Android user and profile status, and the
 * manufacturer. It packs them into DetectionInputs and passes them to analyze, which uses no
 * Android APIs and can be called directly with hand-built inputs. analyze sorts the evidence into
 * strong and medium indicators plus a deduplicated reasons list, and detect copies that into
 * ClonedAppSignals. The object holds only fixed lookup lists and keeps no mutable state between
 * calls.
 */
package ai.talvonix.fp.collector

import ai.talvonix.fp.model.ClonedAppSignals
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager

object ClonedAppDetector {

    /**
     * Each of these packages found installed adds its own strong indicator, with no further
     * condition.
     */
    private val knownVirtualizationPackages = listOf(
        "com.lbe.parallel.intl",
        "com.parallel.space.lite",
        "com.parallel.space.pro",
        "com.parallel.space",
        "com.excelliance.multiaccount",
        "com.ludashi.dualspace",
        "com.polestar.super.clone",
        "com.cloneapp.parallelspace",
    )

    /**
     * These packages count only together with a non-primary or managed-profile user indicator;
     * being installed alone adds nothing.
     */
    private val samsungSeparatedEnvironmentPackages = listOf(
        "com.samsung.knox.securefolder",
        "com.samsung.android.appseparation",
    )

    /**
     * Matched against the trimmed, lowercased Build.MANUFACTURER, and, like the Samsung list, only
     * counts when a profile indicator is also present.
     */
    private val oemSeparatedEnvironmentBrands = setOf(
        "oneplus",
        "oppo",
        "realme",
        "vivo",
        "iqoo",
        "xiaomi",
        "redmi",
        "poco",
    )

    /**
     * Matched as plain substrings against values that are already lowercased, so the markers
     * themselves must stay lowercase.
     */
    private val containerMarkers = listOf(
        "virtual",
        "parallel",
        "clone",
        "dual",
        "xspace",
        "multiaccount",
        "securefolder",
        "appseparation",
    )

    fun detect(context: Context): ClonedAppSignals {
        val appInfo = context.applicationInfo
        // Falls back to the package name when no process name is available, and in that case no
        // process mismatch can be reported.
        val currentProcessName = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else appInfo.processName) ?: context.packageName

        val strongPathMarkers = collectStrongPathMarkers(context)
        val installedKnownPackages = findInstalledKnownPackages(context.packageManager)
        val samsungContainerPackages = findInstalledSamsungContainerPackages(context.packageManager)

        val mediumIndicators = mutableListOf<String>()
        // Any process other than the main one differs here, so a secondary process such as
        // "com.app:remote" also adds this indicator.
        if (currentProcessName.lowercase() != context.packageName.lowercase()) {
            mediumIndicators += "process_name_mismatch"
        }
        // A process named "com.app:clone" triggers both medium indicators, and those two alone are
        // enough for analyze to set detected.
        if (hasContainerMarker(currentProcessName.lowercase())) {
            mediumIndicators += "process_container_marker"
        }

        val analysis = analyze(
            DetectionInputs(
                strongPathMarkers = strongPathMarkers,
                mediumIndicators = mediumIndicators,
                installedKnownPackages = installedKnownPackages,
                samsungContainerPackages = samsungContainerPackages,
                profileIndicators = collectProfileIndicators(context),
                manufacturer = Build.MANUFACTURER,
            ),
        )

        return ClonedAppSignals(
            is_cloned_app_detected = analysis.detected,
            strong_indicators = analysis.strongIndicators,
            medium_indicators = analysis.mediumIndicators,
            reasons = analysis.reasons,
        )
    }

    /**
     * Reasons are appended in a fixed order: known packages, path markers, Samsung profile, OEM
     * profile, then medium indicators. Each input list is deduplicated first, and the final
     * reasons list is deduplicated again. For example, one medium indicator alone gives detected
     * false, while two distinct medium indicators give true.
     */
    internal fun analyze(inputs: DetectionInputs): DetectionResult {
        val strongIndicators = mutableListOf<String>()
        val mediumIndicators = mutableListOf<String>()
        val reasons = mutableListOf<String>()

        inputs.installedKnownPackages.distinct().forEach { pkg ->
            strongIndicators += "virtual_pkg:$pkg"
            reasons += "known_virtualization_package_$pkg"
        }
        inputs.strongPathMarkers.distinct().forEach { marker ->
            strongIndicators += marker
            reasons += marker
        }
        if (isSamsungSecureFolderProfile(inputs)) {
            strongIndicators += "samsung_secure_folder_profile"
            // Adds the label again followed by one entry per package; the final distinct() call
            // keeps only one copy of the label.
            reasons += buildSamsungSecureFolderReasons(inputs.samsungContainerPackages)
        }
        if (isOemSeparatedEnvironmentProfile(inputs)) {
            strongIndicators += "oem_separated_profile"
            // Uses the normalized name, so " Xiaomi " produces "oem_separated_profile_xiaomi".
            reasons += "oem_separated_profile_${normalizedManufacturer(inputs)}"
        }

        inputs.mediumIndicators.distinct().forEach { marker ->
            mediumIndicators += marker
            reasons += marker
        }

        // One strong indicator is enough; medium indicators only count in pairs.
        return DetectionResult(
            detected = strongIndicators.isNotEmpty() || mediumIndicators.size >= 2,
            strongIndicators = strongIndicators,
            mediumIndicators = mediumIndicators,
            reasons = reasons.distinct(),
        )
    }

    /**
     * Needs at least one installed Samsung container package and a profile indicator; the
     * manufacturer is not checked here.
     */
    private fun isSamsungSecureFolderProfile(inputs: DetectionInputs): Boolean {
        if (inputs.samsungContainerPackages.isEmpty()) {
            return false
        }
        return inputs.profileIndicators.any { indicator ->
            indicator == "non_primary_android_user" || indicator == "managed_profile_user"
        }
    }

    /**
     * For example, manufacturer "Redmi" with a managed-profile indicator passes, while the same
     * profile on a brand outside the set does not.
     */
    private fun isOemSeparatedEnvironmentProfile(inputs: DetectionInputs): Boolean {
        val normalized = normalizedManufacturer(inputs)
        if (normalized !in oemSeparatedEnvironmentBrands) {
            return false
        }
        return inputs.profileIndicators.any { indicator ->
            indicator == "non_primary_android_user" || indicator == "managed_profile_user"
        }
    }

    private fun normalizedManufacturer(inputs: DetectionInputs): String {
        // A null manufacturer matches no brand, so the OEM check fails.
        return (inputs.manufacturer ?: "").trim().lowercase()
    }

    /**
     * For example, one package gives ["samsung_secure_folder_profile",
     * "samsung_container_pkg:com.samsung.knox.securefolder"].
     */
    private fun buildSamsungSecureFolderReasons(packageNames: List<String>): List<String> {
        return buildList {
            add("samsung_secure_folder_profile")
            packageNames.distinct().forEach { pkg ->
                add("samsung_container_pkg:$pkg")
            }
        }
    }

    /**
     * Only paths that contain a container marker produce an entry, named after the label plus
     * "_virtual_container"; for example, a data dir containing "parallel" gives
     * "data_dir_virtual_container". Split APK paths are labelled by their index.
     */
    private fun collectStrongPathMarkers(context: Context): List<String> {
        val appInfo = context.applicationInfo
        val markers = mutableListOf<String>()

        addPathMarker(markers, "data_dir", appInfo.dataDir)
        addPathMarker(markers, "source_dir", appInfo.sourceDir)
        addPathMarker(markers, "public_source_dir", appInfo.publicSourceDir)
        addPathMarker(markers, "native_library_dir", appInfo.nativeLibraryDir)

        appInfo.splitSourceDirs?.forEachIndexed { index, path ->
            addPathMarker(markers, "split_source_dir_$index", path)
        }

        addPathMarker(markers, "files_dir", context.filesDir?.absolutePath)
        addPathMarker(markers, "cache_dir", context.cacheDir?.absolutePath)
        // Any exception from these getters becomes null, and the path is then skipped instead of
        // aborting detection.
        addPathMarker(markers, "no_backup_dir", runCatching { context.noBackupFilesDir?.absolutePath }.getOrNull())
        addPathMarker(markers, "code_cache_dir", runCatching { context.codeCacheDir?.absolutePath }.getOrNull())
        addPathMarker(markers, "external_cache_dir", context.externalCacheDir?.absolutePath)
        addPathMarker(markers, "external_files_dir", context.getExternalFilesDir(null)?.absolutePath)

        return markers
    }

    private fun collectProfileIndicators(context: Context): List<String> {
        // Without a UserManager no profile indicators are returned, so neither the Samsung check
        // nor the OEM check can fire.
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager ?: return emptyList()
        val indicators = mutableListOf<String>()

        // If the query fails, the code assumes the system user and adds no indicator; a failing
        // managed-profile query likewise counts as false.
        val isSystemUser = runCatching { userManager.isSystemUser }.getOrElse { true }
        if (!isSystemUser) {
            indicators += "non_primary_android_user"
        }

        val isManagedProfile = runCatching { userManager.isManagedProfile }.getOrElse { false }
        if (isManagedProfile) {
            indicators += "managed_profile_user"
        }

        return indicators
    }

    /**
     * Null and blank paths are ignored; the rest are lowercased before matching.
     */
    private fun addPathMarker(markers: MutableList<String>, label: String, rawPath: String?) {
        val value = rawPath.orEmpty().lowercase()
        if (value.isBlank()) return
        if (hasContainerMarker(value)) {
            markers += "${label}_virtual_container"
        }
    }

    /**
     * getPackageInfo throws when a package is not found, and runCatching turns that or any other
     * failure into "not installed". API 33 and later use the PackageInfoFlags overload.
     */
    private fun findInstalledKnownPackages(packageManager: PackageManager): List<String> {
        return knownVirtualizationPackages.filter { pkg ->
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(pkg, 0)
                }
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Uses the same probe as findInstalledKnownPackages, applied to the Samsung list.
     */
    private fun findInstalledSamsungContainerPackages(packageManager: PackageManager): List<String> {
        return samsungSeparatedEnvironmentPackages.filter { pkg ->
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(pkg, 0)
                }
                true
            }.getOrDefault(false)
        }
    }

    private fun hasContainerMarker(value: String): Boolean {
        return containerMarkers.any { marker -> value.contains(marker) }
    }

    /**
     * The defaults let callers omit the Samsung, profile and manufacturer data, which leaves those
     * two profile checks unable to fire.
     */
    data class DetectionInputs(
        val installedKnownPackages: List<String>,
        val strongPathMarkers: List<String>,
        val mediumIndicators: List<String>,
        val samsungContainerPackages: List<String> = emptyList(),
        val profileIndicators: List<String> = emptyList(),
        val manufacturer: String? = null,
    )

    /**
     * Here detected is true when there is any strong indicator or at least two distinct medium
     * indicators, and reasons has no duplicates.
     */
    data class DetectionResult(
        val detected: Boolean,
        val strongIndicators: List<String>,
        val mediumIndicators: List<String>,
        val reasons: List<String>,
    )
}
