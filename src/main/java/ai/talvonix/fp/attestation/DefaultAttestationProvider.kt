/*
 * Collects a Play Integrity token in fixed stages: an availability probe, preflight gates, then a
 * two-step prepare-and-request on the standard integrity API. Failures from the integrity calls
 * come back as an "error" attestation, not as thrown exceptions, so callers branch on the status
 * string. The companion builders produce each status shape, and a SHA-256 hex helper serves both
 * token digests and request hashes.
 */
package ai.talvonix.fp.attestation

import ai.talvonix.fp.model.PlayIntegrityAttestation

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager

import java.security.MessageDigest

internal class DefaultAttestationProvider : AttestationProvider {

    /**
     * Play Integrity counts as available only if creating a standard manager does not throw.
     * StrongBox is null below API 28 (P), meaning unknown rather than absent.
     */
    override fun availability(context: Context): AttestationAvailability {
        val hasPlayIntegrity =
            runCatching { IntegrityManagerFactory.createStandard(context) }.isSuccess

        val hasStrongBox =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            } else {
                null
            }

        return AttestationAvailability(
            playIntegrityAvailable = hasPlayIntegrity,
            strongboxAvailable = hasStrongBox,
        )
    }

    override suspend fun collectPlayIntegrityToken(
        context: Context,
        enabled: Boolean,
        cloudProjectNumber: Long?,
        requestHash: String,
    ): PlayIntegrityAttestation? {
        // Availability is probed again on each call, so a missing Play Integrity library yields
        // "unavailable" before any token work.
        val availability = availability(context)
        // A null or non-positive project number counts as not configured: null becomes 0L, giving
        // false, while 12345 gives true.
        val configured = (cloudProjectNumber ?: 0L) > 0L
        // A non-null preflight result is returned as is; null means every gate passed.
        preflightAttestation(
            enabled = enabled,
            available = availability.playIntegrityAvailable,
            configured = configured,
            requestHash = requestHash,
        )?.let { return it }

        val tokenProvider = runCatching {
            val manager = IntegrityManagerFactory.createStandard(context)
            // The !! holds here because configured was true, and that requires a positive,
            // non-null number.
            val prepareRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber!!)
                .build()
            // The prepare step yields a token provider; any failure here ends the call with an
            // "error" attestation.
            manager.prepareIntegrityToken(prepareRequest).await()
        }.getOrElse { throwable ->
            return errorAttestation(requestHash, throwable)
        }

        return runCatching {
            val request = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash)
                .build()
            // The request hash binds the token to this call, and the returned token is stored
            // together with its SHA-256 digest.
            val response = tokenProvider.request(request).await()
            successAttestation(requestHash, response.token())
        }.getOrElse { throwable ->
            errorAttestation(requestHash, throwable)
        }
    }

    companion object {
        /**
         * Gates are checked in the order disabled, unavailable, not configured, and the first one
         * that fails decides the status. A disabled call therefore reports "disabled" even when
         * Play Integrity is missing, and it passes no request_hash.
         */
        internal fun preflightAttestation(
            enabled: Boolean,
            available: Boolean,
            configured: Boolean,
            requestHash: String,
        ): PlayIntegrityAttestation? {
            if (!enabled) {
                return PlayIntegrityAttestation(
                    enabled = false,
                    available = available,
                    cloud_project_number_configured = configured,
                    status = "disabled",
                )
            }
            if (!available) {
                return PlayIntegrityAttestation(
                    request_hash = requestHash,
                    enabled = true,
                    available = false,
                    cloud_project_number_configured = configured,
                    status = "unavailable",
                )
            }
            if (!configured) {
                return PlayIntegrityAttestation(
                    request_hash = requestHash,
                    enabled = true,
                    available = true,
                    cloud_project_number_configured = false,
                    status = "not_configured",
                )
            }
            return null
        }

        /**
         * All flags are set to true, matching a call that passed every gate. token_sha256 is the
         * 64-character lowercase hex digest of the token.
         */
        internal fun successAttestation(requestHash: String, token: String): PlayIntegrityAttestation {
            return PlayIntegrityAttestation(
                request_hash = requestHash,
                enabled = true,
                available = true,
                cloud_project_number_configured = true,
                status = "collected",
                token = token,
                token_sha256 = sha256Hex(token),
            )
        }

        /**
         * error_code is filled only for StandardIntegrityException and is null otherwise. A
         * throwable with no message reports its class simple name, such as "IOException".
         */
        internal fun errorAttestation(requestHash: String, error: Throwable): PlayIntegrityAttestation {
            return PlayIntegrityAttestation(
                request_hash = requestHash,
                enabled = true,
                available = true,
                cloud_project_number_configured = true,
                status = "error",
                error_code = (error as? StandardIntegrityException)?.errorCode,
                error_message = error.message ?: error::class.java.simpleName,
            )
        }

        /**
         * Each identifier is trimmed and lowercased, then the five parts are joined with "|" in a
         * fixed order and hashed. For example, "App ", "V1", "d1", "s1" and 42 give the source
         * "app|v1|d1|s1|42". Reordering the parts changes the hash.
         */
        internal fun buildRequestHash(
            packageName: String,
            visitorId: String,
            deviceFingerprintId: String,
            stableHash: String,
            timestampMs: Long,
        ): String {
            val source = listOf(
                packageName.trim().lowercase(),
                visitorId.trim().lowercase(),
                deviceFingerprintId.trim().lowercase(),
                stableHash.trim().lowercase(),
                timestampMs.toString(),
            ).joinToString("|")
            return sha256Hex(source)
        }

        private fun sha256Hex(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
            // "%02x" prints a Byte as unsigned two-digit hex, so -1 becomes "ff" and 10 becomes
            // "0a". The 32 digest bytes give 64 characters.
            return bytes.joinToString("") { part -> "%02x".format(part) }
        }
    }
}
