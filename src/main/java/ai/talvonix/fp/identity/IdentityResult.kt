/*
 * Bundles the two derived identifiers with the hashes behind them.
 */
package ai.talvonix.fp.identity

import ai.talvonix.fp.model.Hashes

data class IdentityResult(
  val visitorId: String,
  val deviceFingerprintId: String,
  val hashes: Hashes,
)
