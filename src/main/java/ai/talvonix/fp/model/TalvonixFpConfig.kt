/*
 * Holds the SDK's settings in an immutable data class and provides a mutable Builder for chained
 * setup. The constructor requires collectUrl, apiKey and signingKey. The Builder gives all
 * nineteen fields a starting value, so build() never fails for a missing argument. Each Builder
 * setter stores one value, and build() copies the current values into a new config while the
 * Builder keeps its state for reuse.
 */
package ai.talvonix.fp.model

import ai.talvonix.fp.SdkMetadata

/**
 * Public configuration for Talvonix FP SDK.
 */
data class TalvonixFpConfig(
    val collectUrl: String,
    val apiKey: String,
    val signingKey: String,
    val apiKeyHeader: String = "X-API-Key",
    val schemaVersion: SchemaVersion = SchemaVersion.MOBILE_V1_1,
    val payloadSigned: Boolean = true,
    val autoSend: Boolean = true,
    val strictMode: Boolean = false,
    val normalizeMode: Boolean = true,
    val idSalt: String = "",
    /** Request timeout. Default: 8000ms */
    val requestTimeoutMs: Long = 8000L,
    /** Maximum number of retries. Default: 3 */
    val maxRetries: Int = 3,
    /** Base backoff delay. Default: 500ms */
    val baseRetryDelayMs: Long = 500L,
    val debug: Boolean = false,
    val appVariant: String = "release",
    val sdkVersion: String = SdkMetadata.VERSION,
    val locationProvider: LocationProvider? = null,
    /** Whether Play Integrity is enabled. */
    val playIntegrityEnabled: Boolean = true,
    /** Cloud project number used for Play Integrity. */
    val playIntegrityCloudProjectNumber: Long? = null
) {
    /**
     * Every field after collectUrl, apiKey and signingKey starts at the same value as the matching
     * constructor default. A config built with only those three set therefore equals one made by
     * the constructor with the same three values.
     */
    class Builder {
        /**
         * The constructor has no default for collectUrl, but the Builder gives it this fixed
         * starting value; call collectUrl() to replace it.
         */
        private var collectUrl: String = "https://api.example/api/v1/collect"
        /**
         * apiKey and signingKey start empty, and build() passes them on exactly as stored.
         */
        private var apiKey: String = ""
        private var signingKey: String = ""
        private var apiKeyHeader: String = "X-API-Key"
        private var schemaVersion: SchemaVersion = SchemaVersion.MOBILE_V1_1
        private var payloadSigned: Boolean = true
        private var autoSend: Boolean = true
        private var strictMode: Boolean = false
        private var normalizeMode: Boolean = true
        private var idSalt: String = ""
        /**
         * Both durations use the constructor's units, milliseconds, and the retry count matches
         * its default of 3.
         */
        private var requestTimeoutMs: Long = 8000L
        private var maxRetries: Int = 3
        private var baseRetryDelayMs: Long = 500L
        private var debug: Boolean = false
        private var appVariant: String = "release"
        private var sdkVersion: String = SdkMetadata.VERSION
        /**
         * Null leaves the config without a LocationProvider, which matches the constructor
         * default.
         */
        private var locationProvider: LocationProvider? = null
        private var playIntegrityEnabled: Boolean = true
        /**
         * This field is null by default, and its setter accepts Long?, so a later call can clear a
         * project number set earlier.
         */
        private var playIntegrityCloudProjectNumber: Long? = null

        /**
         * Each setter uses apply, so it mutates this Builder and returns it, which lets calls
         * chain. If the same setter is called twice, only the last value is kept.
         */
        fun collectUrl(value: String) = apply { collectUrl = value }
        fun apiKey(value: String) = apply { apiKey = value }
        fun signingKey(value: String) = apply { signingKey = value }
        fun apiKeyHeader(value: String) = apply { apiKeyHeader = value }
        fun schemaVersion(value: SchemaVersion) = apply { schemaVersion = value }
        fun payloadSigned(value: Boolean) = apply { payloadSigned = value }
        fun autoSend(value: Boolean) = apply { autoSend = value }
        fun strictMode(value: Boolean) = apply { strictMode = value }
        fun normalizeMode(value: Boolean) = apply { normalizeMode = value }
        fun idSalt(value: String) = apply { idSalt = value }
        fun requestTimeoutMs(value: Long) = apply { requestTimeoutMs = value }
        fun maxRetries(value: Int) = apply { maxRetries = value }
        fun baseRetryDelayMs(value: Long) = apply { baseRetryDelayMs = value }
        fun debug(value: Boolean) = apply { debug = value }
        fun appVariant(value: String) = apply { appVariant = value }
        fun sdkVersion(value: String) = apply { sdkVersion = value }
        fun locationProvider(value: LocationProvider?) = apply { locationProvider = value }
        fun playIntegrityEnabled(value: Boolean) = apply { playIntegrityEnabled = value }
        fun playIntegrityCloudProjectNumber(value: Long?) = apply { playIntegrityCloudProjectNumber = value }

        /**
         * Builds a new config from the current fields by named argument, without checking or
         * altering any of them. Setter calls made afterward only reassign Builder fields, so
         * configs already built keep their values.
         */
        fun build(): TalvonixFpConfig {
            return TalvonixFpConfig(
                collectUrl = collectUrl,
                apiKey = apiKey,
                signingKey = signingKey,
                apiKeyHeader = apiKeyHeader,
                schemaVersion = schemaVersion,
                payloadSigned = payloadSigned,
                autoSend = autoSend,
                strictMode = strictMode,
                normalizeMode = normalizeMode,
                idSalt = idSalt,
                requestTimeoutMs = requestTimeoutMs,
                maxRetries = maxRetries,
                baseRetryDelayMs = baseRetryDelayMs,
                debug = debug,
                appVariant = appVariant,
                sdkVersion = sdkVersion,
                locationProvider = locationProvider,
                playIntegrityEnabled = playIntegrityEnabled,
                playIntegrityCloudProjectNumber = playIntegrityCloudProjectNumber
            )
        }
    }
}
