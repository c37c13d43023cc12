/*
 * Callback pair for send outcomes: a SendResult or a Throwable.
 */
package ai.talvonix.fp.api

import ai.talvonix.fp.model.SendResult

interface SendCallback {
    fun onSuccess(result: SendResult)
    fun onError(error: Throwable)
}
