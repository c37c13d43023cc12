package ai.talvonix.fp.model

/**
 * Overrides that force simulated device, network and runtime states.
 */
data class ScenarioOverrides(
    val simulateEmulator: Boolean = false,
    val simulateRooted: Boolean = false,
    val simulateJailbreak: Boolean = false,
    val simulateVPN: Boolean = false,
    val simulateDebugger: Boolean = false,
    val simulateHooking: Boolean = false,
    val simulateAttestationUnavailable: Boolean = false,
    val modeOverride: Mode? = null,
    val clearStorage: Boolean = false,
    val offlineMode: Boolean = false,
)
