/*
 * Adapts a Play services Task to a suspending call. The coroutine resumes with the success value,
 * rethrows the failure, or is cancelled when the Task is cancelled. The isActive checks let only
 * the first outcome resume it.
 */
@file:JvmName("AttestationProviderKt")

package ai.talvonix.fp.attestation

import com.google.android.gms.tasks.Task

import java.util.concurrent.CancellationException

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun <T> Task<T>.await(): T {
    return suspendCancellableCoroutine { cont ->
        addOnSuccessListener { value ->
            if (cont.isActive) cont.resume(value)
        }
        addOnFailureListener { error ->
            if (cont.isActive) cont.resumeWithException(error)
        }
        addOnCanceledListener {
            if (cont.isActive) cont.cancel(CancellationException("Play Integrity task cancelled"))
        }
    }
}
