/*
 * Constant SDK version and platform strings, fixed at compile time.
 */
package ai.talvonix.fp

object SdkMetadata {
    const val VERSION: String = "1.6.7"
    const val PLATFORM: String = "android"
}
