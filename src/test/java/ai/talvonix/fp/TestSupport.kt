/*
 * Shared helpers for the tests: fixed credentials, a loopback MockWebServer and a configure
 * wrapper that builds the config the way an app would. payloadOf rebuilds a request payload from a
 * CollectResult using the current configuration, so it must run after configure. awaitOnMainLooper
 * adapts the async callbacks to CompletableFutures while it drives Robolectric's main looper.
 */
package ai.talvonix.fp

import ai.talvonix.fp.api.CollectCallback
import ai.talvonix.fp.api.SendCallback
import ai.talvonix.fp.api.TalvonixFp
import ai.talvonix.fp.identity.IdentityEngine
import ai.talvonix.fp.model.CollectRequestPayload
import ai.talvonix.fp.model.CollectResult
import ai.talvonix.fp.model.SendResult
import ai.talvonix.fp.model.TalvonixFpConfig
import ai.talvonix.fp.payload.PayloadBuilder
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val API_KEY = "api-key"
const val SIGNING_KEY = "signing-key"
const val INTEGRITY_SERVICE = "com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE"

/**
 * Port 0 lets the system choose a free port.
 */
fun backend(): MockWebServer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

/** Configures the SDK as an app does; autoSend is on only when a backend is given. */
fun configure(server: MockWebServer? = null, settings: TalvonixFpConfig.Builder.() -> Unit = {}) {
    // A 1 ms retry delay keeps the retry tests fast.
    val builder = TalvonixFpConfig.Builder()
        .collectUrl(server?.url("/collect")?.toString() ?: "http://127.0.0.1:9/collect")
        .apiKey(API_KEY)
        .signingKey(SIGNING_KEY)
        .autoSend(server != null)
        .baseRetryDelayMs(1)
    // Settings apply after the defaults, so a test can override any of them.
    builder.settings()
    TalvonixFp.configure(RuntimeEnvironment.getApplication(), builder.build())
}

fun payloadOf(result: CollectResult): CollectRequestPayload {
    val config = TalvonixFp.config
    // The hashes are re-derived with the configured normalize mode and salt, so they follow
    // whatever configure last set.
    val hashes = IdentityEngine.derive(result.signals, config.normalizeMode, config.idSalt).hashes
    return PayloadBuilder.build(config, result, hashes, result.timestamp - 5, result.timestamp)
}

/** Runs the main looper until the callback answers, for 30 s at most. */
fun <T> awaitOnMainLooper(start: (CompletableFuture<T>) -> Unit): T {
    val future = CompletableFuture<T>()
    start(future)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (!future.isDone && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // A zero wait throws a TimeoutException if 30 s passed without an answer, and an
    // ExecutionException if the callback reported an error.
    return future.get(0, TimeUnit.SECONDS)
}

fun collectCallback(future: CompletableFuture<CollectResult>) = object : CollectCallback {
    override fun onSuccess(result: CollectResult) { future.complete(result) }
    override fun onError(error: Throwable) { future.completeExceptionally(error) }
}

fun sendCallback(future: CompletableFuture<SendResult>) = object : SendCallback {
    override fun onSuccess(result: SendResult) { future.complete(result) }
    override fun onError(error: Throwable) { future.completeExceptionally(error) }
}
