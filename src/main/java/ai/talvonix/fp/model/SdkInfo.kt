/*
 * A serializable record of SDK platform, version and source; source defaults to "android_native"
 * when not given.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class SdkInfo(
    val platform: String,
    val version: String,
    val source: String = "android_native"
)
