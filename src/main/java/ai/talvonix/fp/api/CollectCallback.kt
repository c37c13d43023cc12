package ai.talvonix.fp.api

import ai.talvonix.fp.model.CollectResult

/**
 * Callback-style API for collect results.
 */
interface CollectCallback {
    /**
     * Receives the result once collection completes without error.
     */
    fun onSuccess(result: CollectResult)
    /**
     * Receives the failure instead of onSuccess when collection fails.
     */
    fun onError(error: Throwable)
}
