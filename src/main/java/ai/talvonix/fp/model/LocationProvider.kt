/*
 * Suspending source of one location snapshot, which may be null instead.
 */
package ai.talvonix.fp.model

interface LocationProvider {
    suspend fun currentLocation(): LocationSnapshot?
}
