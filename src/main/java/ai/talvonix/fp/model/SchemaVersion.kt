/*
 * Defines three schema version constants as a closed set of choices.
 */
package ai.talvonix.fp.model

enum class SchemaVersion {
    MOBILE_V1_1, MOBILE_VNEXT, LEGACY
}
