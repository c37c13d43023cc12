/*
 * Sealed exception hierarchy for missing configuration; each subclass fixes a stable code string
 * plus a readable message.
 */
package ai.talvonix.fp.model

sealed class TalvonixError(val code: String, message: String) : Exception(message) {
  class MissingApiKey : TalvonixError("MISSING_API_KEY", "apiKey is required")
  class MissingCollectUrl : TalvonixError("MISSING_COLLECT_URL", "collectUrl is required")
  class MissingSigningKey : TalvonixError("MISSING_SIGNING_KEY", "signingKey is required when payloadSigned=true")
}
