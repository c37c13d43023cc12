/*
 * Contract for attestation: a synchronous capability probe, and a suspending Play Integrity token
 * collection that returns an attestation value or null.
 */
package ai.talvonix.fp.attestation

import ai.talvonix.fp.model.PlayIntegrityAttestation

import android.content.Context

interface AttestationProvider {

    fun availability(context: Context): AttestationAvailability

    suspend fun collectPlayIntegrityToken(
        context: Context,
        enabled: Boolean,
        cloudProjectNumber: Long?,
        requestHash: String,
    ): PlayIntegrityAttestation?
}
