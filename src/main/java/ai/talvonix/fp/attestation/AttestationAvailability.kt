/*
 * Result of a capability probe; a null StrongBox value means unknown.
 */
package ai.talvonix.fp.attestation

data class AttestationAvailability(
    val playIntegrityAvailable: Boolean,
    val strongboxAvailable: Boolean?,
)
