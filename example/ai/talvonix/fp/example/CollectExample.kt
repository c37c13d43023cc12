/*
 * Runs the SDK end to end under Robolectric. It configures TalvonixFp from system properties, then
 * collects three times, clearing the stored identity before the third collect. It prints the first
 * result as pretty JSON, then each result's visitor id and whether a previous visitor id was found
 * in storage.
 */
package ai.talvonix.fp.example

import ai.talvonix.fp.api.TalvonixFp
import ai.talvonix.fp.model.CollectResult
import ai.talvonix.fp.model.TalvonixFpConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK's example, hosted by Robolectric (the Android host here): collect and send against the
 * collect stand-in (stubs/CollectServer.java), collect again, reset the identity, collect once more.
 */
@RunWith(RobolectricTestRunner::class)
class CollectExample {
    @Test
    fun run() = runBlocking {
        // Each setting can be overridden with -DcollectUrl, -DapiKey or -DsigningKey; otherwise
        // the local default given here is used.
        TalvonixFp.configure(
            RuntimeEnvironment.getApplication(),
            TalvonixFpConfig.Builder()
                .collectUrl(System.getProperty("collectUrl", "http://127.0.0.1:8787/collect"))
                .apiKey(System.getProperty("apiKey", "demo-api-key"))
                .signingKey(System.getProperty("signingKey", "demo-signing-key"))
                .build()
        )
        val first = TalvonixFp.collect()
        println(Json { prettyPrint = true }.encodeToString(CollectResult.serializer(), first))
        val second = TalvonixFp.collect()
        // The reset sits between the second and third collect, so the third line shows
        // previous_visitor_id_present false while the second shows true.
        TalvonixFp.resetIdentity()
        val third = TalvonixFp.collect()
        // The ?. chain prints null when a result carries no storage_anomaly.
        listOf("first" to first, "second" to second, "after reset" to third).forEach { (name, result) ->
            println("$name: visitor_id=${result.visitor_id} previous_visitor_id_present=" +
                "${result.signals.storage_anomaly?.previous_visitor_id_present}")
        }
    }
}
