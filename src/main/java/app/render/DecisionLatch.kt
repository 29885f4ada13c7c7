/*
 * Computes the decision once and then replays it. The first resolve reads a snapshot, fetches only
 * when the snapshot asks for it, applies the decision and stores it in cached. Every later call
 * returns that stored value without invoking any callback.
 */
package app.render

import fetch.FetchAwaiter

/**
 * DecisionLatch — memoizes the first decision result.
 *
 * [cached] is the final result; computed on the first call, directly returned afterwards.
 * The first call:
 * - reads a snapshot
 * - if it needs a fetch: awaits the fetch and reads the snapshot again
 * - otherwise uses the source "background" and runs [resolve]'s refresh after caching
 * - applyDecision(snapshot, source) gives the cached result
 *
 * [resolve] is @Synchronized so concurrent callers see one result.
 *
 * @property cached Cached decision result; null means not decided
 */
class DecisionLatch {
    var cached: Boolean? = null
        private set

    @Synchronized
    fun resolve(
        forceFetch: Boolean,
        minimumFetchIntervalSeconds: Long,
        deadlineUptimeMs: Long,
        // snapshot provider
        readSnapshot: () -> ImpellerConfigSnapshot,
        // force fetch claim
        claimForceFetch: () -> Boolean,
        // wait fetch
        awaitFetch: FetchAwaiter,
        // apply decision
        applyDecision: (ImpellerConfigSnapshot, String) -> Boolean,
        // refresh side-effect runs
        refresh: (Long) -> Unit,
        // failure handler entry
        onFailure: (Exception) -> Boolean,
        // refresh failure handler entry
        onRefreshFailure: (Exception) -> Unit,
    ): Boolean {
        cached?.let { return it }

        var syncRefreshNeeded = false
        val decision =
            try {
                val before = readSnapshot()
                val snapshot: ImpellerConfigSnapshot
                val fetchSource: String
                if (before.needsFetch(forceFetch)) {
                    // claimForceFetch runs only when the caller asked to force, and its answer
                    // decides whether this wait actually forces.
                    val shouldForce = forceFetch && claimForceFetch()
                    fetchSource = awaitFetch.await(shouldForce, minimumFetchIntervalSeconds, deadlineUptimeMs)
                    snapshot = readSnapshot()
                } else {
                    // Snapshot is fresh: decide now and run the refresh after caching the result.
                    fetchSource = "background"
                    syncRefreshNeeded = true
                    snapshot = before
                }
                applyDecision(snapshot, fetchSource)
            } catch (e: Exception) {
                // The handler's return value is cached like a real decision, so a failed first
                // attempt is never retried; if the handler itself throws, cached stays null.
                onFailure(e)
            }
        cached = decision
        // The refresh runs after caching but still inside the lock, so other callers wait for it,
        // and its failure leaves the cached result unchanged.
        if (syncRefreshNeeded) {
            try {
                refresh(minimumFetchIntervalSeconds)
            } catch (e: Exception) {
                onRefreshFailure(e)
            }
        }
        return decision
    }
}
