/*
 * Turns device transport signals into hashed identifiers and signs request payloads. derive joins
 * cleaned signals into pipe-separated seeds and hashes them into stable, core and entropy values.
 * It then hashes stable and core again to get the visitor and fingerprint IDs. Salted legacy seeds
 * are hashed under the same prefixes. The object holds no state, so calls can run in any order.
 */
package ai.talvonix.fp.identity

import ai.talvonix.fp.model.Hashes
import ai.talvonix.fp.model.LegacyHashes
import ai.talvonix.fp.model.TransportSignals
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

object IdentityEngine {
  /**
   * normalizeMode changes only the stable seeds: it keeps the major OS version, formats pixel
   * ratio and font scale to two decimals, and replaces the timezone with a bucketed offset (or,
   * for the legacy seed, with the length of its name).
   */
  fun derive(signals: TransportSignals, normalizeMode: Boolean, idSalt: String): IdentityResult {
    // Field order and the pipe separator are part of the hash input, so reordering or adding a
    // field changes the stable hash and both IDs.
    val stableSeed = listOf(
      safe(signals.os_name),
      if (normalizeMode) safe(signals.os_version).substringBefore('.') else safe(signals.os_version),
      safe(signals.device_model),
      safe(signals.device_brand),
      safe(signals.device_type),
      screenBucket(signals.screen_width, signals.screen_height),
      if (normalizeMode) formatFixed(signals.pixel_ratio, 2) else safeNumber(signals.pixel_ratio),
      if (normalizeMode) formatFixed(signals.font_scale, 2) else safeNumber(signals.font_scale),
      safe(signals.locale),
      if (normalizeMode) normalizeTimezoneOffsetMinutes(signals.timezone) else safe(signals.timezone),
      safeNumber(signals.total_memory),
      (signals.platform_api_level ?: "unknown").toString(),
      signals.supports_biometrics.toString(),
    ).joinToString("|")

    val coreSeed = listOf(
      safe(signals.os_name),
      safe(signals.os_version),
      safe(signals.device_model),
      safe(signals.device_brand),
      safe(signals.device_type),
      screenBucket(signals.screen_width, signals.screen_height),
      (signals.platform_api_level ?: "unknown").toString(),
      signals.supports_biometrics.toString(),
    ).joinToString("|")

    // Entropy is built from locale, network and connection state, and it is not fed into visitorId
    // or deviceFingerprintId.
    val entropySeed = listOf(
      safe(signals.locale),
      safe(signals.timezone),
      safeNumber(signals.pixel_ratio),
      safeNumber(signals.font_scale),
      safeNumber(signals.total_memory),
      safe(signals.network_type),
      signals.is_connected.toString(),
    ).joinToString("|")

    val stable = toPrefixedHash("st_v2_", "stable_v2|$stableSeed")
    val core = toPrefixedHash("core_v1_", "core_v1|$coreSeed")
    val entropy = toPrefixedHash("ent_v1_", "entropy_v1|$entropySeed")

    // Legacy seeds use -1 instead of "unknown" for a missing API level and leave out screen, pixel
    // ratio, font scale and memory; in normalize mode "europe/berlin" becomes "13".
    val legacyStableSeed = listOf(
      safe(signals.os_name),
      if (normalizeMode) safe(signals.os_version).substringBefore('.') else safe(signals.os_version),
      safe(signals.device_model),
      safe(signals.device_brand),
      safe(signals.device_type),
      safe(signals.locale),
      if (normalizeMode) safe(signals.timezone).length.toString() else safe(signals.timezone),
      (signals.platform_api_level ?: -1).toString(),
      signals.supports_biometrics.toString(),
    ).joinToString("|")

    val legacyCoreSeed = listOf(
      safe(signals.os_name),
      safe(signals.os_version),
      safe(signals.device_model),
      safe(signals.device_brand),
      safe(signals.device_type),
      (signals.platform_api_level ?: -1).toString(),
    ).joinToString("|")

    val legacyEntropySeed = listOf(
      safe(signals.locale),
      safe(signals.timezone),
      safe(signals.network_type),
      signals.is_connected.toString(),
    ).joinToString("|")

    // Each legacy hash appends idSalt to its seed but reuses the current prefix, so only the hex
    // part tells the two sets apart.
    val legacyStable = toPrefixedHash("st_v2_", "stable_v2|$legacyStableSeed|$idSalt")
    val legacyCore = toPrefixedHash("core_v1_", "core_v1|$legacyCoreSeed|$idSalt")
    val legacyEntropy = toPrefixedHash("ent_v1_", "entropy_v1|$legacyEntropySeed|$idSalt")

    // Salted legacy hashes are only reported when they differ from the current ones.
    val compatibility = if (legacyStable == stable && legacyCore == core && legacyEntropy == entropy) {
      null
    } else {
      LegacyHashes(
        stable_hash_v2 = legacyStable,
        core_hash_v1 = legacyCore,
        entropy_hash_v1 = legacyEntropy,
      )
    }

    // Both IDs hash the same stable and core values and differ only by their tag and prefix.
    val deviceFingerprintId = toPrefixedHash("fp_", "fp|$stable|$core")
    val visitorId = toPrefixedHash("vis_", "vis|$stable|$core")

    return IdentityResult(
      visitorId = visitorId,
      deviceFingerprintId = deviceFingerprintId,
      hashes = Hashes(
        stable_hash_v2 = stable,
        core_hash_v1 = core,
        entropy_hash_v1 = entropy,
        legacy_android = compatibility,
      ),
    )
  }

  /**
   * Returns the hex SHA-256 of the four values joined by dots, so a verifier must rebuild the same
   * string in the same order.
   */
  fun signV1(signingKey: String, timestamp: String, nonce: String, body: String): String {
    val source = "$signingKey.$timestamp.$nonce.$body"
    return sha256Hex(source)
  }

  private fun toPrefixedHash(prefix: String, source: String): String {
    // Keeps 24 of the 64 hex characters, so the stable hash is "st_v2_" followed by 24 characters.
    return prefix + sha256Hex(source).take(24)
  }

  private fun sha256Hex(source: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
  }

  private fun safeNumber(value: Number?): String = value?.toString() ?: "unknown"

  private fun formatFixed(value: Number?, digits: Int): String {
    if (value == null) return "unknown"
    // Locale.US keeps a dot as the decimal separator; for example, 2 with two digits becomes
    // "2.00".
    return String.format(Locale.US, "%.${digits}f", value.toDouble())
  }

  // Standard offset of the signals' zone, so daylight saving time leaves it alone, in JavaScript's
  // getTimezoneOffset() sign convention, rounded to 30-minute steps.
  private fun normalizeTimezoneOffsetMinutes(timezone: String): String {
    // An unrecognized zone ID falls back to GMT, which gives an offset of 0.
    val rawOffsetMs = TimeZone.getTimeZone(timezone).rawOffset
    val rawMinutes = rawOffsetMs / 60000
    val jsOffsetMinutes = -rawMinutes
    val bucketSize = 30
    // For example, Asia/Kolkata has a raw offset of 19800000 ms, which is 330 minutes, -330 with
    // the JS sign, and -11 steps of 30, so the result is "-330".
    val bucketed = (jsOffsetMinutes.toDouble() / bucketSize).roundToInt() * bucketSize
    return bucketed.toString()
  }

  private fun screenBucket(width: Int?, height: Int?): String {
    val w = width ?: 0
    val h = height ?: 0
    // A missing or non-positive dimension gives "0x0"; otherwise ordering the edges makes
    // 1080x2400 and 2400x1080 the same bucket.
    if (w <= 0 || h <= 0) return "0x0"
    val shortEdge = minOf(w, h)
    val longEdge = maxOf(w, h)
    return "${shortEdge}x${longEdge}"
  }

  private fun safe(value: String?): String {
    // Null, empty or whitespace-only input becomes "unknown"; for example, " Pixel " becomes
    // "pixel".
    return value?.trim()?.lowercase(Locale.ROOT).orEmpty().ifBlank { "unknown" }
  }
}
