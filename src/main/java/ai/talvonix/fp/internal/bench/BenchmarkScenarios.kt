package ai.talvonix.fp.internal.bench

import ai.talvonix.fp.model.Mode
import ai.talvonix.fp.model.ScenarioOverrides

/**
 * Benchmark scenarios. Pure data: each scenario pairs a name with the [ScenarioOverrides] to
 * apply.
 */
object BenchmarkScenarios {
  /**
   * Each mode scenario also sets vpn, so the three modes are compared under the same signal; every
   * other entry changes one flag from the all-default baseline, keeping differences attributable.
   */
  val all: List<Pair<String, ScenarioOverrides>> =
      listOf(
          "baseline" to ScenarioOverrides(),
          "emulator" to ScenarioOverrides(emulator = true),
          "rooted" to ScenarioOverrides(rooted = true),
          "vpn" to ScenarioOverrides(vpn = true),
          "debugger" to ScenarioOverrides(debugger = true),
          "attestation_unavailable" to ScenarioOverrides(attestationUnavailable = true),
          "storage_reset" to ScenarioOverrides(storageReset = true),
          "offline" to ScenarioOverrides(offline = true),
          "mode_normalized" to ScenarioOverrides(vpn = true, modeOverride = Mode.NORMALIZED),
          "mode_balanced" to ScenarioOverrides(vpn = true, modeOverride = Mode.BALANCED),
          "mode_strict" to ScenarioOverrides(vpn = true, modeOverride = Mode.STRICT),
      )
}
