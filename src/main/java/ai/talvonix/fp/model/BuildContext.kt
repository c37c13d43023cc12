/*
 * Serializable record of dev-build and debugger-attached flags plus the app variant name.
 */
package ai.talvonix.fp.model

import kotlinx.serialization.Serializable

@Serializable
data class BuildContext(
    val is_dev_build: Boolean,
    val is_debugger_attached_runtime: Boolean,
    val app_variant: String
)
