/*
 * Looks for signs of instrumentation in the running process by scanning its memory map, its thread
 * names and two loopback ports, then packs the findings into a FridaSignals record. detect gathers
 * all three inputs and hands them to analyze, which uses no I/O and can be fed prepared inputs.
 * Map hits are strong indicators, while thread and port hits are medium. Each reader turns
 * failures into empty data, so an unreadable source adds nothing instead of throwing.
 */
package ai.talvonix.fp.collector

import ai.talvonix.fp.model.FridaSignals
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object FridaDetector {
    private val suspiciousMapMarkers = listOf("frida", "gadget", "substrate", "xposed")
    private val suspiciousThreadMarkers = listOf("frida", "gum-js-loop", "gmain", "xposed")
    private val suspiciousPorts = listOf(27042, 27043)

    data class DetectionInputs(
        val mapsContent: String,
        val threadNames: List<String>,
        val openPorts: List<Int>,
    )

    data class DetectionResult(
        val detected: Boolean,
        val strongIndicators: List<String>,
        val mediumIndicators: List<String>,
        val reasons: List<String>,
    )

    fun detect(): FridaSignals {
        val result = analyze(
            DetectionInputs(
                mapsContent = readProcSelfMaps(),
                threadNames = readThreadNames(),
                openPorts = probeSuspiciousPorts(),
            )
        )
        return FridaSignals(
            is_frida_detected = result.detected,
            strong_indicators = result.strongIndicators,
            medium_indicators = result.mediumIndicators,
            reasons = result.reasons,
        )
    }

    internal fun analyze(inputs: DetectionInputs): DetectionResult {
        val strongIndicators = mutableListOf<String>()
        val mediumIndicators = mutableListOf<String>()
        val reasons = mutableListOf<String>()

        val mapsLower = inputs.mapsContent.lowercase()
        suspiciousMapMarkers.filter { mapsLower.contains(it) }.distinct().forEach { marker ->
            strongIndicators += "maps:$marker"
            reasons += "proc_maps_contains_$marker"
        }

        // Names are matched case-insensitively but recorded as read, and distinct works on those
        // names, so several threads all named "gmain" add one medium indicator.
        inputs.threadNames.filter { thread ->
            val normalized = thread.lowercase()
            suspiciousThreadMarkers.any { normalized.contains(it) }
        }.distinct().forEach { thread ->
            mediumIndicators += "thread:$thread"
            reasons += "suspicious_thread_$thread"
        }

        inputs.openPorts.distinct().forEach { port ->
            mediumIndicators += "port:$port"
            reasons += "loopback_port_$port"
        }

        // One map marker is enough, or else two medium hits are needed: a matching thread plus
        // open port 27042 is detected, but a lone open port is not.
        val detected = strongIndicators.isNotEmpty() || mediumIndicators.size >= 2
        return DetectionResult(
            detected = detected,
            strongIndicators = strongIndicators,
            mediumIndicators = mediumIndicators,
            reasons = reasons.distinct(),
        )
    }

    private fun readProcSelfMaps(): String = runCatching {
        val file = File("/proc/self/maps").takeIf { it.canRead() } ?: return@runCatching ""
        file.readText()
    }.getOrDefault("")

    private fun readThreadNames(): List<String> = runCatching {
        // A thread whose comm file is unreadable is dropped, and an unlistable task directory
        // yields an empty list.
        File("/proc/self/task").listFiles()?.mapNotNull { threadDir ->
            File(threadDir, "comm").takeIf { it.canRead() }?.readText()?.trim()
        } ?: emptyList()
    }.getOrDefault(emptyList())

    private fun probeSuspiciousPorts(): List<Int> = suspiciousPorts.filter { port ->
        runCatching {
            // Each connect waits at most 40 ms; a refusal or timeout throws and becomes false, so
            // only ports that accept a connection are kept.
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 40)
            }
            true
        }.getOrDefault(false)
    }
}
