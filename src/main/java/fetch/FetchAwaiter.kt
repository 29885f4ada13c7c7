/*
 * The fetch step that DecisionLatch waits on: it fetches (forced or not) and answers the outcome
 * string that the decision records, such as ok, failed or timeout.
 */
package fetch

fun interface FetchAwaiter {
    fun await(forceFetch: Boolean, minimumFetchIntervalSeconds: Long, deadlineUptimeMs: Long): String
}
