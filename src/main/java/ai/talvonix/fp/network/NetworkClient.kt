/*
 * Posts a collect payload to the configured URL with retries, and turns each HTTP outcome or
 * thrown error into a SendResult. send builds a new OkHttp client per call, and on every attempt
 * it re-serializes the body and optionally signs it. It returns on success, on a non-retryable
 * status, or once retries are spent. Retryable statuses and thrown errors fall through to a linear
 * backoff capped at 10 seconds. The companion helpers read request id, match, risk, bot score and
 * hint fields from the parsed response, and they build error text from raw bodies.
 */
package ai.talvonix.fp.network

import ai.talvonix.fp.identity.IdentityEngine
import ai.talvonix.fp.model.AdvancedRiskHints
import ai.talvonix.fp.model.CollectRequestPayload
import ai.talvonix.fp.model.CollectResponse
import ai.talvonix.fp.model.TalvonixFpConfig
import ai.talvonix.fp.model.SendResult
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends signed collect payloads to the backend and maps responses into [SendResult]. */
internal class NetworkClient {

  /**
   * ignoreUnknownKeys lets responses carry fields that CollectResponse lacks without failing the
   * decode; explicitNulls = false leaves null fields out of the encoded request body.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

  suspend fun send(config: TalvonixFpConfig, payload: CollectRequestPayload): SendResult {
    val client =
        OkHttpClient.Builder().callTimeout(config.requestTimeoutMs, TimeUnit.MILLISECONDS).build()

    // Latency is measured from before the first attempt, so every reported latency_ms includes
    // earlier attempts and backoff delays.
    val started = System.currentTimeMillis()
    // maxRetries 0 gives a single attempt; a negative value makes the loop run zero times.
    val maxAttempts = config.maxRetries + 1

    for (attempt in 0 until maxAttempts) {
      try {
        // A fresh timestamp and nonce are made on each attempt, and the body is re-serialized and,
        // when payloads are signed, re-signed with them. The signature covers this exact
        // `bodyString`, so the same string must be the one posted.
        val ts = Instant.now().toString()
        val nonce = UUID.randomUUID().toString()
        val body =
            payload.copy(transport = payload.transport.copy(nonce = nonce, timestamp_iso = ts))
        val bodyString = json.encodeToString(CollectRequestPayload.serializer(), body)
        // When signing is off, sig is null and the X-Signature header is simply not added.
        val sig =
            if (config.payloadSigned) IdentityEngine.signV1(config.signingKey, ts, nonce, bodyString)
            else null

        val request =
            Request.Builder()
                .url(config.collectUrl)
                .header(config.apiKeyHeader, config.apiKey)
                .header("X-SDK-Version", config.sdkVersion)
                .header("X-Timestamp", ts)
                .header("X-Nonce", nonce)
                .apply { sig?.let { header("X-Signature", it) } }
                .header("X-Payload-Signed", config.payloadSigned.toString())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(bodyString.toRequestBody("application/json".toMediaType()))
                .build()

        // execute() blocks the calling thread; use closes the response even when the block returns
        // early.
        client.newCall(request).execute().use { response ->
          val elapsed = System.currentTimeMillis() - started
          // The body is read once and kept as raw so that the same text serves both JSON parsing
          // and error formatting.
          val raw = response.body?.string()
          val parsed =
              if (raw != null) {
                // A body that does not decode as CollectResponse gives parsed = null instead of
                // throwing, so plain-text error pages still produce a result.
                runCatching {
                  json.decodeFromString(CollectResponse.serializer(), raw)
                }.getOrNull()
              } else {
                null
              }

          if (response.isSuccessful) {
            return SendResult(
                sent = true,
                status = response.code,
                latency_ms = elapsed,
                error = null,
                response = parsed,
                request_id = requestId(parsed),
                matched_on = matchedOn(parsed),
                needs_secondary_verification = needsSecondaryVerification(parsed),
                risk_level = riskLevel(parsed),
                bot_score = botScore(parsed),
                risk = parsed?.risk,
                identity = parsed?.identity,
                automation = parsed?.automation,
                network = parsed?.network,
                attestation = parsed?.attestation,
                advanced_risk_hints = responseAdvancedRiskHints(parsed),
            )
          }

          // Retryable status: leave the response block and fall through to the backoff delay.
          if (attempt < config.maxRetries &&
              response.code in listOf(429, 500, 502, 503, 504)) {
            return@use
          }

          // Reached for non-retryable statuses, and for retryable ones on the final attempt,
          // because the retry check above fails when attempt equals maxRetries.
          return SendResult(
              sent = false,
              status = response.code,
              latency_ms = elapsed,
              error = formatError(response.code, raw),
              response = parsed,
          )
        }
      } catch (t: Throwable) {
        // Returns inside use are non-local and are not caught here; only thrown errors, such as a
        // callTimeout expiry, reach this branch and retry until the last attempt.
        if (attempt >= config.maxRetries) {
          return SendResult(
              sent = false,
              status = null,
              latency_ms = System.currentTimeMillis() - started,
              error = t.message ?: "network_failure",
          )
        }
      }

      // The delay grows linearly: with baseRetryDelayMs 500 the waits are 500, 1000, 1500 ms, and
      // any value above 10_000 ms is capped. No delay follows the final attempt, since every path
      // there returns.
      val delay = (config.baseRetryDelayMs * (attempt + 1)).coerceAtMost(10_000)
      kotlinx.coroutines.delay(delay)
    }

    // Only reachable when maxRetries is negative, because each final attempt returns from inside
    // the loop.
    return SendResult(
        sent = false,
        status = null,
        latency_ms = System.currentTimeMillis() - started,
        error = "max_retries_exceeded",
    )
  }

  companion object {
    private val errorJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * For example, status 503 with body {"detail":"busy"} gives "HTTP 503: busy", and a null or
     * blank body gives "HTTP 503".
     */
    internal fun formatError(statusCode: Int, raw: String?): String {
      val detail = extractErrorDetail(raw)
      return if (detail.isNullOrBlank()) "HTTP $statusCode" else "HTTP $statusCode: $detail"
    }

    /** Reads `detail` or `error` from a JSON error body, or falls back to a short raw body snippet. */
    internal fun extractErrorDetail(raw: String?): String? {
      val trimmed = raw?.trim().orEmpty()
      if (trimmed.isBlank()) return null
      val fromJson =
          runCatching {
                val el = errorJson.parseToJsonElement(trimmed)
                // A JSON array or primitive yields null here. A parse failure, or a non-primitive
                // detail that makes jsonPrimitive throw, is caught by runCatching. In both cases
                // the raw snippet fallback is used.
                val obj = el as? JsonObject ?: return@runCatching null
                obj["detail"]?.jsonPrimitive?.contentOrNull
                    ?: obj["error"]?.jsonPrimitive?.contentOrNull
              }
              .getOrNull()
      // Whitespace runs collapse to single spaces, and the result is cut to at most 240
      // characters.
      return fromJson ?: trimmed.replace(Regex("\\s+"), " ").take(240)
    }

    /**
     * meta.request_id takes precedence over the top-level request_id.
     */
    internal fun requestId(response: CollectResponse?): String? =
        response?.meta?.request_id ?: response?.request_id

    internal fun matchedOn(response: CollectResponse?): String? = response?.identity?.matched_on

    /**
     * Gives null when risk or signals are absent, and false when signals exist but lack the tag.
     */
    internal fun needsSecondaryVerification(response: CollectResponse?): Boolean? =
        response?.risk?.signals?.contains("secondary_verification_required")

    internal fun riskLevel(response: CollectResponse?): String? = response?.risk?.risk_level

    internal fun botScore(response: CollectResponse?): Double? = response?.risk?.automation_score

    internal fun responseAdvancedRiskHints(response: CollectResponse?): AdvancedRiskHints? {
    val signals = response?.risk?.signals?.toSet().orEmpty()
    val network = response?.network
    // Hints are omitted only when there are no signals and no network block.
    if (signals.isEmpty() && network == null) {
        return null
    }
    // Each signal-based flag is either true or null, never false; is_tor_detected copies
    // network.is_tor unchanged, including false.
    return AdvancedRiskHints(
        is_frida_detected = if ("frida_detected" in signals) true else null,
        is_geo_spoofing_detected = if ("geo_spoofing_detected" in signals) true else null,
        is_cloned_app_detected = if ("cloned_app_detected" in signals) true else null,
        is_tor_detected = network?.is_tor,
        is_residential_proxy_detected = if ("residential_proxy_detected" in signals) true else null,
        is_ip_blocklisted = if ("ip_blocklisted" in signals) true else null,
    )
}
  }
}
