/*
 * Holds a fixed, ordered list of named benchmark scenarios, each pairing a name with one
 * ScenarioOverrides value; nothing here runs them.
 */
package ai.talvonix.fp.internal.bench

import ai.talvonix.fp.model.Mode
import ai.talvonix.fp.model.ScenarioOverrides

/**
 * Benchmark scenarios. Pure data: each scenario pairs a name with the [ScenarioOverrides] to
 * apply.
 */
object BenchmarkScenarios {
  /**
   * Built once, when the object is first used. "baseline" keeps all defaults, and the next seven
   * entries each set exactly one flag. The three mode_ entries all set simulateVPN, so they differ
   * only in modeOverride.
   */
  val all: List<Pair<String, ScenarioOverrides>> =
      listOf(
          "baseline" to ScenarioOverrides(),
          "emulator" to ScenarioOverrides(simulateEmulator = true),
          "rooted" to ScenarioOverrides(simulateRooted = true),
          "vpn" to ScenarioOverrides(simulateVPN = true),
          "debugger" to ScenarioOverrides(simulateDebugger = true),
          "attestation_unavailable" to ScenarioOverrides(simulateAttestationUnavailable = true),
          "storage_reset" to ScenarioOverrides(clearStorage = true),
          "offline" to ScenarioOverrides(offlineMode = true),
          "mode_normalized" to ScenarioOverrides(simulateVPN = true, modeOverride = Mode.NORMALIZED),
          "mode_balanced" to ScenarioOverrides(simulateVPN = true, modeOverride = Mode.BALANCED),
          "mode_strict" to ScenarioOverrides(simulateVPN = true, modeOverride = Mode.STRICT),
      )
}
